/*
 * A FrameLayout that accepts touches and draws only inside a horizontal band, and hands vertical
 * drags to another view. A down outside cTop..cBot is refused; otherwise a copy of it is kept.
 * Once a move passes the touch slop and is more vertical than horizontal, the children get a
 * cancel. scrollTarget then receives the saved down and every later event until up or cancel. clip
 * sets the band and clipBounds together.
 */
package ru.cymeno.metrtv

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Рамка, принимающая касания только в полосе cTop..cBot и режущая по ней
 * отрисовку. Вертикальный жест, превысивший slop, отдаётся scrollTarget.
 */
class ClipFrame(c: android.content.Context) : FrameLayout(c) {
    var scrollTarget: View? = null
    var cTop = 0; var cBot = Int.MAX_VALUE
    private val slop = android.view.ViewConfiguration.get(c).scaledTouchSlop
    private var down: MotionEvent? = null
    private var fwd = false

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            // вне видимой полосы — касание не принимаем
            if (e.y < cTop || e.y > cBot) { return false }
            down?.recycle(); down = MotionEvent.obtain(e); fwd = false
            // If no child accepts the down, the saved copy is released, so later moves take the
            // ordinary dispatch path.
            return super.dispatchTouchEvent(e).also { hit -> if (!hit) { down?.recycle(); down = null } }
        }
        val t = scrollTarget; val d = down
        return if (fwd && t != null) {
            t.dispatchTouchEvent(e)
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) fwd = false
            true
        } else if (t != null && d != null && e.actionMasked == MotionEvent.ACTION_MOVE
            && kotlin.math.abs(e.y - d.y) > slop && kotlin.math.abs(e.y - d.y) > kotlin.math.abs(e.x - d.x)) {
            val cancel = MotionEvent.obtain(e); cancel.action = MotionEvent.ACTION_CANCEL
            super.dispatchTouchEvent(cancel); cancel.recycle()
            fwd = true
            // Replaying the saved down first gives the target a full gesture starting at the
            // original touch point.
            t.dispatchTouchEvent(d); t.dispatchTouchEvent(e)
            true
        } else super.dispatchTouchEvent(e)
    }

    /**
     * Before layout the width is 0, so 1 is used to keep the clip rect non-empty.
     */
    fun clip(t: Int, b: Int) { cTop = t; cBot = b; clipBounds = Rect(0, t, if (width > 0) width else 1, b) }
}
