/*
 * Renders a scrollable settings page from the controller's pairing data and three state flows of
 * its connection: active URL, received config and tool declarations. Any emission from these flows
 * recomposes the page. The tools list is built from nested collapsible parts: ToolsSection toggles
 * the whole list, each ToolItem toggles its own parameter details, and ParameterRow formats one
 * property of a tool's JSON schema. JSON fields are read through text(), so missing or
 * non-primitive values show as a fallback or are skipped rather than failing. Update checks and
 * unpairing are handed to controller methods.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import space.tmpx.taltosbot.BuildEnv
import space.tmpx.taltosbot.connection.ConnState

// Settings screen: connection status, paired server addresses, device,
// received models, tool declarations, version, optional update check,
// and unpair.
@Composable
fun SettingsScreen(
    controller: AppController,
    connectionState: ConnState,
) {
    // Pairing may be null; then no server addresses are listed and the device id falls back to
    // "?".
    val pairing = controller.pairing
    val serverUrls = pairing?.serverUrls ?: emptyList()
    val deviceId = pairing?.deviceId ?: ""
    // collectAsState subscribes to each flow for as long as this composable is shown, so every new
    // value re-renders the page.
    val activeUrl by controller.connection.activeUrl.collectAsState()
    val config by controller.connection.config.collectAsState()
    val tools by controller.connection.tools.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Status: ${connectionState.label()}",
            color = connectionState.color(),
        )
        Text("Server addresses", color = Color.Gray)
        serverUrls.forEach { url ->
            // The endpoint the controller is connected through right now.
            val mark = if (url == activeUrl) "  (in use)" else ""
            Text("$url$mark")
        }
        Text("Device", color = Color.Gray)
        Text("${platformDeviceName}, id ${deviceId.ifBlank { "?" }}")

        Text("Voice model", color = Color.Gray)
        // Both a null config and a blank model name fall back to the "not received yet" text.
        Text(config?.model?.takeIf { it.isNotBlank() } ?: "not received yet")
        Text("Text model", color = Color.Gray)
        Text(config?.textModel?.takeIf { it.isNotBlank() } ?: "not received yet")
        // The key itself is never displayed; only whether a non-blank value arrived.
        Text(
            "Gemini key: " +
                if (config?.apiKey.isNullOrBlank()) "not received"
                else "received from server"
        )

        ToolsSection(tools)

        Text("Version", color = Color.Gray)
        Text("${BuildEnv.VERSION_NAME} (${BuildEnv.VERSION_CODE}), build ${BuildEnv.BUILD_EPOCH}")

        // The update row appears only on platforms that support the check, and the status caption
        // appears beside the button once the controller reports one.
        if (platformUpdateCheckSupported) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = controller::checkUpdate) {
                    Text("Check for updates")
                }
                controller.updateStatus?.let { Text(it, style = MaterialTheme.typography.caption) }
            }
        }

        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = controller::unpair) {
            Text("Unpair")
        }
    }
}

/**
 * Yields the string content of a primitive field, or null when the key is absent, holds an object
 * or array, or holds JSON null.
 */
private fun text(obj: JsonObject, key: String) =
    (obj[key] as? JsonPrimitive)?.contentOrNull

// Collapsible list of the connection's tool declarations; each row unfolds
// into the tool's parameter schema.
@Composable
private fun ToolsSection(tools: JsonArray) {
    // rememberSaveable keeps the expanded state across configuration changes; the list starts
    // collapsed.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .background(Color(0xFF2D2D2D), MaterialTheme.shapes.medium)
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count uses every element of the array, including non-object entries that the
            // loop below skips.
            Text("${tools.size} tools", modifier = Modifier.weight(1f))
            Icon(
                if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (open) "Hide tools" else "Show tools",
            )
        }
        if (open) {
            tools.forEach { element ->
                val tool = element as? JsonObject ?: return@forEach
                Divider(color = Color.DarkGray)
                ToolItem(tool)
            }
        }
    }
}

@Composable
private fun ToolItem(tool: JsonObject) {
    val name = text(tool, "name") ?: "?"
    // The saved state is keyed by the tool name, so a different name at this position starts
    // collapsed again.
    var open by rememberSaveable(name) { mutableStateOf(false) }
    val parameters = tool["parameters"] as? JsonObject
    val properties = parameters?.get("properties") as? JsonObject
    // Only primitive entries of the schema's "required" array are kept; a missing or malformed
    // array leaves every parameter optional.
    val required = (parameters?.get("required") as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    Column(
        Modifier.fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(name, fontFamily = FontFamily.Monospace)
        val description = text(tool, "description").orEmpty()
        // While collapsed, the description is cut to two lines with an ellipsis; expanding removes
        // the limit.
        Text(
            description,
            color = Color.LightGray,
            style = MaterialTheme.typography.caption,
            maxLines = if (open) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (open) {
            // A missing "properties" object and an empty one both show the same "No parameters"
            // note.
            if (properties == null || properties.isEmpty()) {
                Text(
                    "No parameters",
                    color = Color.Gray,
                    style = MaterialTheme.typography.caption,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                // Parameters appear in the order of the properties object, and each is marked
                // required only if its name is in the required list.
                properties.forEach { (param, schema) ->
                    ParameterRow(param, schema as? JsonObject, param in required)
                }
            }
        }
    }
}

@Composable
private fun ParameterRow(name: String, schema: JsonObject?, required: Boolean) {
    // For an array schema such as {"type":"array","items":{"type":"string"}}, items becomes
    // "string" and the label reads "array of string". A schema without a type shows "?".
    val items = (schema?.get("items") as? JsonObject)?.let { text(it, "type") }
    val type = (schema?.let { text(it, "type") } ?: "?") +
        if (items != null) " of $items" else ""
    Column(Modifier.padding(start = 8.dp, top = 6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(name, fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.caption)
            Text(type, color = Color.Gray, style = MaterialTheme.typography.caption)
            // Required parameters are highlighted in orange, while optional ones stay gray.
            Text(
                if (required) "required" else "optional",
                color = if (required) Color(0xFFFFB74D) else Color.Gray,
                style = MaterialTheme.typography.caption,
            )
        }
        val description = schema?.let { text(it, "description") }
        // A null or blank description adds no line at all, keeping the row compact.
        if (!description.isNullOrBlank()) {
            Text(
                description,
                color = Color.LightGray,
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
