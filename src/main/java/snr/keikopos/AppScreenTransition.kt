/*
 * Defines the one screen-change animation used by the main navigator: Voyager's ScreenTransition
 * is given a transform built from the current wide-screen flag. The incoming screen slides in from
 * a quarter of the container away while fading in. At the same time, the outgoing screen slides a
 * quarter the other way while fading out, and all four parts run for 400 ms. Wide screens move
 * along the vertical axis and narrow screens along the horizontal one.
 */
package snr.keikopos

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.annotation.ExperimentalVoyagerApi
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.ScreenTransition
import snr.keikopos.global.AppState

/**
 * Both opt-ins are required because ScreenTransition with a custom transition lambda and the
 * content-transform API used here are marked experimental in Voyager and Compose animation.
 */
@OptIn(ExperimentalVoyagerApi::class, ExperimentalAnimationApi::class)
internal object AppScreenTransition {

    /**
     * Wraps Voyager's ScreenTransition so every screen change in this navigator uses
     * screenTransition.
     */
    @OptIn(ExperimentalAnimationApi::class)
    val navigatorContent: @Composable ((Navigator) -> Unit) = { navigator ->
        ScreenTransition(
            navigator = navigator,
            transition = {
                    screenTransition()
                }
        )
    }

    // Wide screens slide vertically, narrow screens slide horizontally.
    private fun AnimatedContentTransitionScope<Screen>.screenTransition(): ContentTransform {
         // Branch is chosen when the transition starts, so resizing mid-animation does not switch
         // axis; both branches share a 400 ms duration.
         return if (AppState.isWideScreen) {
            // The new screen enters from a quarter of the height below, e.g. 100 px for a 400 px
            // tall container, while fading in.
            slideInVertically(
                animationSpec = tween(400),
                initialOffsetY = { fullHeight -> fullHeight / 4 }) +
                    fadeIn(animationSpec = tween(400)) togetherWith
                    // The old screen leaves upward by the same quarter, so both move in one
                    // direction.
                    slideOutVertically(
                        animationSpec = tween(400),
                        targetOffsetY = { fullHeight -> -fullHeight / 4 }) +
                    fadeOut(animationSpec = tween(400))
        } else {
            // The new screen starts a quarter of the width to the right and moves to zero while
            // fading in. For example, it starts 200 px in for an 800 px wide container.
            slideInHorizontally(
                animationSpec = tween(400),
                initialOffsetX = { fullWidth -> fullWidth / 4 }) +
                    fadeIn(animationSpec = tween(400)) togetherWith
                    // Negative offset sends the outgoing screen left, mirroring the incoming slide
                    // from the right.
                    slideOutHorizontally(
                        animationSpec = tween(400),
                        targetOffsetX = { fullWidth -> -fullWidth / 4 }) +
                    fadeOut(animationSpec = tween(400))
        }
    }

}
