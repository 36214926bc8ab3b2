package space.tmpx.taltosbot

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import space.tmpx.taltosbot.connection.ConnectString
import space.tmpx.taltosbot.connection.parseConnectString

class ConnectStringRulesTest {
    /**
     * Raw JSON, its base64url form without padding and the same pasted with line breaks give one
     * result: the code trimmed and upper-cased, blank addresses dropped, a bare host given http://,
     * repeats removed.
     */
    @Test
    fun acceptedFormsOfOneConnectString() {
        // "n":"????>" makes the base64url text hold both '-' and '_'.
        val json = """{"code":" ab3k9z ","urls":["127.0.0.1:8080","","http://127.0.0.1:8080","https://h.example"],"n":"????>"}"""
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val expected = ConnectString("AB3K9Z", listOf("http://127.0.0.1:8080", "https://h.example"))
        // The same content in three forms: JSON padded with whitespace, bare base64url, and
        // base64url cut into 16-character lines with indentation.
        for (raw in listOf(" $json\n", b64, b64.chunked(16).joinToString("\n  "))) {
            // The raw input is the failure message, so a failing assertion names the form that
            // broke.
            assertEquals(raw, expected, parseConnectString(raw))
        }
    }
}
