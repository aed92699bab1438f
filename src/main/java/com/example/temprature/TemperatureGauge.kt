package com.example.temprature

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.temprature.ui.theme.TempératureTheme
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun TemperatureGauge(temperature: Float, modifier: Modifier = Modifier) {
    // Define min and max temperature for the gauge
    val minTemp = 0f
    val maxTemp = 150f

    // Define the angles for the arc (e.g., from -225 degrees to 45 degrees)
    val startAngle = -225f
    val sweepAngle = 270f

    // Define the critical temperature
    val dangerZoneStart = 110f

    Box(
        modifier = modifier
            .aspectRatio(1f) // Make the gauge square
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Calculate the angle of the needle based on the temperature
            val needleAngle = (temperature.coerceIn(minTemp, maxTemp) / maxTemp) * sweepAngle + startAngle

            // Draw the outer arc
            drawArc(
                color = Color.White.copy(alpha = 0.5f),
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Butt)
            )

            // Draw the temperature labels from 0 to 150 in steps of 10 (values in the danger zone in red)
            val totalTicks = 16
            // The native Paint is used because nativeCanvas.drawText needs an
            // android.graphics.Paint.
            val textPaint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                // Sizes are fractions of the canvas width, so the gauge scales with whatever
                // square size the layout gives it.
                textSize = size.width * 0.07f
                textAlign = android.graphics.Paint.Align.CENTER
            }

            for (i in 0 until totalTicks) {
                // With 16 labels there are 15 gaps of 18 degrees each, so label i sits at -225 +
                // 18i and the last one lands exactly on 45.
                val angle = startAngle + (i * (sweepAngle / (totalTicks - 1)))
                val angleInRadians = (angle * Math.PI / 180).toFloat()
                // Label values assume 10-degree steps from 0, so changing totalTicks or maxTemp
                // means changing this line too.
                val tempValue = i * 10

                // Set label color based on the temperature
                textPaint.color = if (tempValue >= dangerZoneStart) android.graphics.Color.RED else android.graphics.Color.WHITE

                // Calculate label position slightly inside the arc
                val labelPos = center + Offset(
                    cos(angleInRadians) * (size.minDimension / 2f - size.width * 0.1f),
                    sin(angleInRadians) * (size.minDimension / 2f - size.width * 0.1f)
                )

                // Draw text labels
                drawContext.canvas.nativeCanvas.drawText(
                    tempValue.toString(),
                    labelPos.x,
                    labelPos.y + textPaint.textSize / 3,
                    textPaint
                )
            }

            // Draw the digital temperature value
            val digitalTextPaint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                textSize = size.width * 0.25f
                // The readout turns red at 110 and above, the same threshold as the red labels.
                color = (if (temperature >= dangerZoneStart) Color.Red else Color.White).toArgb()
                textAlign = android.graphics.Paint.Align.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // The readout shows the raw temperature, truncated toward zero and not clamped, so
            // 160.9 prints as 160 while the needle stops at 150.
            drawContext.canvas.nativeCanvas.drawText(
                "${temperature.toInt()}°",
                center.x,
                center.y + size.height * 0.4f,
                digitalTextPaint
            )

            // Save the current transformation state
            withTransform({
                // Rotate around the center of the gauge
                rotate(degrees = needleAngle + 90, pivot = center)
            }) {
                // Draw the needle (triangle style)
                val needlePath = Path().apply {
                    moveTo(center.x, center.y)
                    lineTo(center.x - size.width * 0.015f, center.y)
                    // The needle tip stops 5% of the width short of the arc radius, leaving the
                    // arc visible past it.
                    lineTo(center.x, center.y - (size.minDimension / 2 - size.width * 0.05f))
                    lineTo(center.x + size.width * 0.015f, center.y)
                    close()
                }
                drawPath(
                    path = needlePath,
                    color = Color(0xFFE0E0E0) // Light gray
                )
            }

            // Inner circle that holds the needle
            drawCircle(
                color = Color.DarkGray,
                radius = size.width * 0.05f,
                center = center
            )
            drawCircle(
                color = Color(0xFF424242), // Dark gray
                radius = size.width * 0.03f,
                center = center
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0B101E)
@Composable
fun TemperatureGaugePreview() {
    TempératureTheme {
        // 110 is exactly dangerZoneStart, so the preview shows the red readout.
        TemperatureGauge(temperature = 110f)
    }
}
