/*
 * Composables for a paged hero carousel. rememberEmbyHeroes loads hero entries from an
 * EmbyHeroStore tied to the artwork owner. rememberReducedMotion and rememberHeroForeground turn
 * the system animator scale and the lifecycle's resumed state into Compose state. EmbyHeroBanner
 * uses both to gate auto-advance of a HorizontalPager and draws tappable page dots.
 * EmbyHeroBackground draws the current hero blurred behind it, so callers pass both the same
 * PagerState and blend lambda to keep image and alpha in step.
 */
package de.brasatra.hdsky.ui.screens

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.data.EmbyHeroStore
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun rememberEmbyHeroes(state: EmbyUiState, allowRefresh: Boolean = true): List<EmbyHero> {
    val context = LocalContext.current
    val owner = state.artworkOwner
    // A blank owner yields a null store and the effect below does nothing. Keying on owner means a
    // new owner builds a new store and, with the next line, starts from an empty list.
    val store = remember(owner) { owner.takeIf(String::isNotBlank)?.let { EmbyHeroStore(context.applicationContext, it) } }
    var heroes by remember(owner) { mutableStateOf<List<EmbyHero>>(emptyList()) }
    // Restarts whenever sections, loading or allowRefresh change. Restoring only while the list is
    // empty keeps a later run from overwriting refreshed heroes with the cached ones.
    LaunchedEffect(store, state.librarySections, state.loading, allowRefresh) {
        store ?: return@LaunchedEffect
        if (heroes.isEmpty()) {
            heroes = store.restore()
        }
        if (!state.loading && allowRefresh) {
            // The current list goes in as the previous heroes, so refresh works from what is
            // already shown.
            heroes = store.refresh(state.librarySections, heroes)
        }
    }
    return heroes
}

@Composable
internal fun rememberReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // Read once at first composition; the observer registered below keeps it current afterwards.
    var reduced by remember { mutableStateOf(resolver.reducedMotion()) }
    DisposableEffect(resolver) {
        // The main-looper Handler delivers onChange on the main thread, where the Compose state
        // write happens.
        val observer = HeroReducedMotionObserver(resolver, { reduced = it }, Handler(Looper.getMainLooper()))
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer,
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return reduced
}

/**
 * Only a scale of exactly 0 counts as reduced motion. A missing setting defaults to 1f, so it
 * reads as false, and 0.5 also gives false.
 */
private fun ContentResolver.reducedMotion(): Boolean =
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

private class HeroReducedMotionObserver(
    private val resolver: ContentResolver,
    private val onReducedChange: (Boolean) -> Unit,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) = onReducedChange(resolver.reducedMotion())
}

@Composable
internal fun rememberHeroForeground(): Boolean {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only RESUMED counts as foreground, so a STARTED but not resumed screen stops auto-advance.
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        // Each event re-reads the lifecycle's current state instead of mapping the event, so any
        // event leaves the flag correct.
        val observer = LifecycleEventObserver {
            _,
            _,
            ->
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return foreground
}

@Composable
internal fun EmbyHeroBackground(heroes: List<EmbyHero>, pager: PagerState, blend: () -> Float) {
    val page = pager.currentPage
    // An out-of-range page, including an empty hero list, draws nothing.
    val hero = heroes.getOrNull(page) ?: return

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = blend() },
    ) {
        Image(
            bitmap = hero.bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().blur(28.dp),
        )

        // A 0.88-alpha scrim in the app background colour mutes the blurred artwork.
        Box(Modifier.fillMaxSize().background(HDSkyBackground.copy(alpha = 0.88f)))
    }
}

@Composable
internal fun EmbyHeroBanner(
    heroes: List<EmbyHero>,
    pager: PagerState,
    atTop: Boolean,
    blend: () -> Float,
    onOpen: (EmbyMediaItem) -> Unit,
    tone: Color = Color(0xFF071A2B),
) {
    val coroutineScope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    val heroInForeground = rememberHeroForeground()
    // Counts drag starts and dot taps. Any value above zero doubles the auto-advance interval, and
    // since it is an effect key, each flip restarts the timer.
    var manualFlips by remember { mutableStateOf(0) }
    val isDragged by pager.interactionSource.collectIsDraggedAsState()

    LaunchedEffect(isDragged) {
        // Counts only the change to dragged, not the release.
        if (isDragged) manualFlips += 1
    }

    // Auto-advance; waits longer once the user has flipped pages manually.
    LaunchedEffect(
        heroes,
        atTop,
        heroInForeground,
        reducedMotion,
        manualFlips,
        isDragged,
    ) {
        // Any key change cancels the running loop, so a drag, leaving the top, backgrounding or
        // reduced motion stops auto-advance at once.
        if (!atTop || !heroInForeground || reducedMotion || isDragged || heroes.size < 2) return@LaunchedEffect
        delay(if (manualFlips > 0) 12_000L else 6_000L)
        while (true) {
            // Skips the step while a scroll is already in progress but still waits out the next
            // interval.
            if (!pager.isScrollInProgress) {
                // Wraps to the first page, for example with 3 heroes page 2 goes to (2 + 1) % 3 =
                // 0.
                val destination = (pager.currentPage + 1) % heroes.size
                if (reducedMotion) {
                    pager.scrollToPage(destination)
                } else {
                    pager.animateScrollToPage(destination)
                }
            }
            delay(if (manualFlips > 0) 12_000L else 6_000L)
        }
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(maxWidth.coerceIn(370.dp, 520.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Pager keys come from item ids, which must therefore be unique across the hero list.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                key = { page -> heroes[page].item.id },
            ) { page ->
                HeroPage(
                    heroes = heroes,
                    blend = blend,
                    onOpen = onOpen,
                )(this, page)
            }

            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 5.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                heroes.indices.forEach { index ->
                    Box(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .semantics {
                                    // Exposes the current page as selected for accessibility
                                    // services.
                                    selected = pager.currentPage == index
                                }.clickable {
                                    // A tap counts as a manual flip, which restarts auto-advance
                                    // with the 12-second interval.
                                    manualFlips += 1
                                    coroutineScope.launch {
                                        // Jumps instead of animating when the system animator
                                        // scale is zero.
                                        if (reducedMotion) {
                                            pager.scrollToPage(index)
                                        } else {
                                            pager.animateScrollToPage(index)
                                        }
                                    }
                                },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .size(
                                    width = if (pager.currentPage == index) 22.dp else 7.dp,
                                    height = 6.dp,
                                ).background(
                                    Color(0xFFEDF8FB).copy(
                                        alpha = if (pager.currentPage == index) 1f else 0.4f,
                                    ),
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }
    }
}
