/*
 * Compose screens and shared widgets for the app's UI. App wraps everything in a dark
 * MaterialTheme surface that pads for the system bars and the keyboard, then hands off to
 * AppContent. Every screen reads its data from AppController fields and the connection's state
 * flows, and reports user actions back by calling controller methods. PairingScreen sends a
 * connect string, either scanned or typed, to the controller. MainScreen holds a Scaffold whose
 * drawer switches between AppScreen values and lists threads, plus a ThreadPanel overlay drawn on
 * top of it.
 */
package space.tmpx.taltosbot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.tmpx.taltosbot.BuildEnv
import space.tmpx.taltosbot.connection.ConnState
import space.tmpx.taltosbot.connection.SessionInfo
import space.tmpx.taltosbot.update.APK_URL

/**
 * The when covers every ConnState with no else branch, so adding a state makes this fail to
 * compile until it gets a label; the drawer status line and ConnectionDot's accessibility text
 * both use it.
 */
fun ConnState.label(): String = when (this) {
    ConnState.Connected -> "Connected"
    ConnState.Connecting -> "Connecting..."
    ConnState.Disconnected -> "Disconnected"
}

/**
 * Paired with label(): ConnectionDot's 12dp dot and the drawer's status text use the same colour
 * for each state.
 */
fun ConnState.color(): Color = when (this) {
    ConnState.Connected -> Color.Green
    ConnState.Connecting -> Color.Yellow
    ConnState.Disconnected -> Color.Gray
}

@Composable
fun App() {
    // remember reads AppController.instance once, on first composition, and keeps that reference
    // across recompositions.
    val controller = remember { AppController.instance }
    MaterialTheme(colors = darkColors()) {
        // systemBars padding keeps content out from under the status and navigation bars, and
        // imePadding shrinks the surface while the keyboard is up so text fields stay visible.
        Surface(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .imePadding(),
        ) {
            AppContent(controller)()
        }
    }
}

/**
 * Thin banner shown when a newer app version is available: the label and a
 * text button. Renders nothing when there is no pending update.
 */
@Composable
fun UpdateBanner(controller: AppController) {
    // Returning early emits nothing when update is null, so both PairingScreen and MainScreen can
    // call this without checking first.
    val update = controller.update ?: return
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF2E7D32)).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Update available: ${update.version}",
            color = Color.White,
            modifier = Modifier.weight(1f),
        )
        // The click lambda only opens APK_URL through openUrl and does not touch
        // controller.update, so the banner stays until the controller clears it.
        TextButton(onClick = { dismissUpdateBanner() }) { bannerButtonLabel() }
    }
}

/** The banner's button: opens the APK's URL to install the update. */
private fun dismissUpdateBanner() = openUrl(APK_URL)

@Composable
private fun bannerButtonLabel() = Text("Install")

@Composable
private fun sessionOpenLabel() = Text("Open")

@Composable
fun PairingScreen(controller: AppController) {
    // The typed string is held with plain remember, so it lasts through recompositions but is lost
    // once PairingScreen leaves composition.
    var manual by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        UpdateBanner(controller)
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Pair with Taltosbot server", style = MaterialTheme.typography.h5)
            Spacer(Modifier.height(8.dp))
            Text("Run `taltosbot pair` on the server.", color = Color.Gray)
            Spacer(Modifier.height(32.dp))
            // A scanned value goes straight to submitConnectString, without the non-blank and
            // not-busy checks that guard the Pair button.
            QrScannerButton { controller.submitConnectString(it) }

            Spacer(Modifier.height(32.dp))
            Text("or type / paste the connect string:")
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = manual,
                onValueChange = { manual = it },
                modifier = Modifier.width(320.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            // The button is enabled only for non-blank text while no pairing runs, so "   " or a
            // second tap during pairingBusy cannot submit.
            Button(
                onClick = { controller.submitConnectString(manual) },
                enabled = manual.isNotBlank() && !controller.pairingBusy,
            ) {
                Text(if (controller.pairingBusy) "Pairing..." else "Pair")
            }
            // The spacer sits inside let, so no gap is left when there is no error.
            controller.pairingError?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Color.Red)
            }
            Spacer(Modifier.height(32.dp))
            Text("Taltosbot ${BuildEnv.VERSION_NAME} (${BuildEnv.VERSION_CODE})", color = Color.Gray,
                style = MaterialTheme.typography.caption)
        }
    }
}

@Composable
fun MainScreen(controller: AppController) {
    // Both the State holder and its delegated value are kept: TopBarActions receives the holder,
    // while the drawer and the screens below use connectionState directly.
    val connectionStateHolder = controller.connection.state.collectAsState()
    val connectionState by connectionStateHolder
    val scaffoldState = rememberScaffoldState()
    val scope = rememberCoroutineScope()
    // The holder is passed to TopBarTitle and TopBarActions, and the screen delegate is used
    // locally; both point to one state, which starts at CHAT on every new composition.
    val screenState = remember { mutableStateOf(AppScreen.CHAT) }
    var screen by screenState
    // On-demand thread-navigator overlay (see ThreadPanel.kt).
    val threadPanelState = remember { mutableStateOf(false) }
    var threadPanelOpen by threadPanelState

    // The Box lets ThreadPanel, declared after the Scaffold, draw above it, top bar included.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { TopBarTitle(controller, screenState)() },
                navigationIcon = { MenuButton(scope, scaffoldState)() },
                actions = {
                    TopBarActions(controller, connectionStateHolder, screenState, threadPanelState)(this)
                },
            )
        },
        drawerContent = {
            Column(Modifier.fillMaxSize().padding(vertical = 16.dp)) {
                Text("Taltosbot", Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.h6)
                Spacer(Modifier.height(16.dp))
                // One drawer entry for each AppScreen constant, in declaration order; the current
                // one is tinted with the primary colour.
                for (s in AppScreen.values()) {
                    Text(
                        s.title,
                        Modifier.fillMaxWidth()
                            .clickable {
                                // The screen switches at once, while the drawer closes in a
                                // coroutine because close() is a suspending animation.
                                screen = s
                                scope.launch { scaffoldState.drawerState.close() }
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        color = if (s == screen) MaterialTheme.colors.primary else Color.White,
                    )
                }
                Divider(Modifier.padding(vertical = 8.dp))
                // Picking a thread forces the CHAT screen and closes the drawer, so the chosen
                // thread is what the user sees next.
                ThreadsList(
                    controller = controller,
                    open = scaffoldState.drawerState.isOpen,
                    onPicked = {
                        screen = AppScreen.CHAT
                        scope.launch { scaffoldState.drawerState.close() }
                    },
                )
                Text("Status: ${connectionState.label()}", Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                    color = connectionState.color())
            }
        },
        ) { innerPadding ->
            Column(Modifier.padding(innerPadding).fillMaxSize()) {
                UpdateBanner(controller)
                when (screen) {
                    AppScreen.CHAT -> ChatScreen(controller)
                    // Passing the collected connectionState makes these screens recompose whenever
                    // the connection state changes.
                    AppScreen.SESSIONS -> SessionsScreen(controller, connectionState)
                    AppScreen.SETTINGS -> SettingsScreen(controller, connectionState)
                    AppScreen.LOGS -> LogsScreen()
                }
            }
        }
        // ThreadPanel is called on every composition; only its open flag changes, and onClose is
        // the one place that flag is set back to false.
        ThreadPanel(
            controller = controller,
            open = threadPanelOpen,
            onClose = { threadPanelOpen = false },
        )
    }
}

/** Peripheral connection indicator; tap opens Settings. */
@Composable
internal fun ConnectionDot(state: ConnState, onClick: () -> Unit) {
    // A 44dp circular touch target around a 12dp dot makes the tap area much larger than the
    // visible mark.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Connection: ${state.label()}. Open settings" },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(12.dp).background(state.color(), CircleShape))
    }
}

/** Pill toggle that starts/stops voice. Hidden where the platform has no voice
 *  support (platformVoiceSupported). Disabled while there is no connection
 *  config, unless a voice session is already running. Icon + text label (not
 *  color alone) across idle/connecting/active. */
@Composable
internal fun TalkToggle(controller: AppController) {
    if (!platformVoiceSupported) return
    val config by controller.connection.config.collectAsState()
    val state = controller.voiceState
    // Only the presence of a connection config counts as connected here, not the ConnState value.
    val connected = config != null
    // Stop stays enabled even if connection just dropped mid-session.
    val enabled = connected || state != VoiceState.Idle

    val shape = RoundedCornerShape(50)
    val inactiveTint = if (enabled) Color.White else Color.Gray
    // Only Active gets the red fill and a red border; Idle and Connecting are transparent with a
    // border in inactiveTint.
    val bg = when (state) {
        VoiceState.Active -> Color(0xFFC62828)
        else -> Color.Transparent
    }
    Row(
        Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, if (state == VoiceState.Active) Color(0xFFC62828) else inactiveTint, shape)
            .clickable(enabled = enabled) { controller.toggleVoice() }
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .semantics {
                // Connecting is not Idle, so screen readers hear "Stop voice" while the visible
                // label still reads "Talk".
                contentDescription = if (state == VoiceState.Idle) "Start voice" else "Stop voice"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Connecting shows a spinner instead of a mic icon; for example, a tap from Idle moves
        // through Connecting (spinner) to Active (filled mic).
        when (state) {
            VoiceState.Connecting ->
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            VoiceState.Active ->
                Icon(Icons.Filled.Mic, null, Modifier.size(18.dp), tint = inactiveTint)
            VoiceState.Idle ->
                Icon(Icons.Filled.MicNone, null, Modifier.size(18.dp), tint = inactiveTint)
        }
        Spacer(Modifier.width(6.dp))
        // "Stop" appears only in Active; Idle and Connecting both read "Talk".
        Text(
            when (state) {
                VoiceState.Active -> "Stop"
                else -> "Talk"
            },
            color = inactiveTint,
            style = MaterialTheme.typography.button,
        )
    }
}

@Composable
fun SessionsScreen(controller: AppController, connectionState: ConnState) {
    // Refetch on entry and on connection change.
    LaunchedEffect(connectionState) { controller.refreshSessions() }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Agent sessions", Modifier.weight(1f), style = MaterialTheme.typography.h6)
            TextButton(onClick = { controller.refreshSessions() }, enabled = !controller.sessionsLoading) {
                Text(if (controller.sessionsLoading) "Loading..." else "Refresh")
            }
        }
        controller.sessionsError?.let { Text(it, color = Color.Red) }
        Divider(Modifier.padding(vertical = 8.dp), color = Color.DarkGray)
        // The empty hint needs an empty list, no error and no load in progress, so it does not
        // flash while the first fetch is running.
        if (controller.sessions.isEmpty() && controller.sessionsError == null && !controller.sessionsLoading) {
            Text("No agent sessions. Ask Taltosbot to delegate something to a project.", color = Color.Gray)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(controller.sessions) { session -> SessionRow(session) }
        }
    }
}

@Composable
private fun SessionRow(session: SessionInfo) {
    // Statuses are matched as exact strings; any other value, such as "Idle" with a capital
    // letter, falls through to gray.
    val statusColor = when (session.status) {
        "idle" -> Color.Green
        "busy" -> Color.Yellow
        "dead" -> Color.Red
        else -> Color.Gray
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF2D2D2D), MaterialTheme.shapes.medium)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(statusColor, CircleShape))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(session.project)
            Text(session.status, color = statusColor, style = MaterialTheme.typography.caption)
        }
        // Copying url into a local val lets the null check smart-cast inside the click lambda; the
        // button is disabled when it is null.
        val url = session.url
        Button(onClick = { if (url != null) openUrl(url) }, enabled = url != null) { sessionOpenLabel() }
    }
}
