/*
 * Shared look of the SDK's code-built screens: sizes in dp, input fields, the primary button, and
 * the countries offered for the payer's phone number.
 */
package com.obvira.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText

/** 手机号国家/地区：(显示文字, 国际区号)。 */
internal val PHONE_COUNTRIES = listOf(
    "中国大陆 +86" to "+86",
    "中国香港 +852" to "+852",
    "中国澳门 +853" to "+853",
    "中国台湾 +886" to "+886",
    "新加坡 +65" to "+65",
    "马来西亚 +60" to "+60",
    "美国/加拿大 +1" to "+1",
)

internal object YXUi {
    // Fill colour of every primary button.
    private val PRIMARY = Color.rgb(37, 99, 235)

    // Adds 0.5 before truncating, so the result is rounded: 1dp at density 1.5 gives 1.5 + 0.5 =
    // 2.0, which is 2 pixels.
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** 输入框：去掉系统下划线，白底圆角描边。 */
    fun styleField(field: EditText) {
        val ctx = field.context
        field.textSize = 15f
        field.setTextColor(Color.rgb(17, 24, 39))
        field.setHintTextColor(Color.rgb(148, 163, 184))
        // One line of text, matching the fixed 44dp height the login screen gives each field.
        field.setSingleLine()
        // Padding is horizontal only; the field's height comes from the caller's layout params.
        field.setPadding(dp(ctx, 12f), 0, dp(ctx, 12f), 0)
        field.background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = dp(ctx, 8f).toFloat()
            // The 1dp grey stroke is the field's border.
            setStroke(dp(ctx, 1f), Color.rgb(203, 213, 225))
        }
    }

    /** 主按钮：蓝底白字。 */
    fun primaryButton(ctx: Context, text: String): Button = Button(ctx).apply {
        // A null stateListAnimator removes the default press elevation animation, so the flat blue
        // shape stays flat.
        this.text = text; isAllCaps = false; stateListAnimator = null
        setTextColor(Color.WHITE); textSize = 15f
        // Matches the 44dp rows the login screen lays its buttons out in.
        minHeight = dp(ctx, 44f)
        // A single GradientDrawable has no pressed state, so the button looks the same when
        // tapped.
        background = GradientDrawable().apply {
            setColor(PRIMARY); cornerRadius = dp(ctx, 8f).toFloat()
        }
    }
}
