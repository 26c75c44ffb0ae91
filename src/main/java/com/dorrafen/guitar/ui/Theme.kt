/*
 * Supplies the app's Material 3 theme: one composable picks one of two fixed colour schemes by a
 * flag and always pairs it with the same typography and shape set. The typography and shapes are
 * built lazily, once, on first use, and the same objects are reused on every recomposition.
 */
package com.dorrafen.guitar.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The dark palette sets every on-colour explicitly, and any role not listed keeps its
 * darkColorScheme default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF00DDFF),
    onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFF003844),
    onPrimaryContainer = Color(0xFFB0F0FF),
    secondary = Color(0xFF4DD0E1),
    onSecondary = Color(0xFF000000),
    tertiary = Color(0xFF80CBC4),
    background = Color(0xFF0A0E14),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF111820),
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF1A2330),
    onSurfaceVariant = Color(0xFFB0BEC5),
    error = Color(0xFFFF5252),
    onError = Color(0xFF000000),
)

/**
 * The light palette sets fewer roles, so onSecondary, onBackground, onSurface and the container
 * roles fall back to their lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF008CB0),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF0097A7),
    tertiary = Color(0xFF00796B),
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFD32F2F),
)

/**
 * A compact type scale; roles not given here, such as the display styles and the larger headlines,
 * keep their Material defaults.
 */
private val D15Typography: Typography by lazy {
    Typography(
        headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp),
        titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp),
        titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
        titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 13.sp, lineHeight = 18.sp),
        bodyLarge = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
        bodyMedium = TextStyle(fontSize = 12.sp, lineHeight = 18.sp),
        bodySmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp),
        labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp),
        labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 15.sp),
        labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 10.sp, lineHeight = 14.sp),
    )
}

/**
 * Starts from the default Shapes and overrides the five standard sizes; small and medium share the
 * same 8 dp radius.
 */
private val D15Shapes: Shapes by lazy {
    Shapes().copy(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(8.dp),
        large = RoundedCornerShape(12.dp),
        extraLarge = RoundedCornerShape(18.dp),
    )
}

/**
 * darkTheme defaults to true, so callers get the dark palette unless they pass false; the
 * composable does not follow the system setting on its own.
 */
@Composable
fun D15GuitarTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = D15Typography,
        shapes = D15Shapes,
        content = content
    )
}
