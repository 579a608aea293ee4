// Stand-in for QMUI 1.x's QMUIBottomSheet (not served): a dialog at the bottom.
package com.qmuiteam.qmui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity

class QMUIBottomSheet(context: Context) : Dialog(context) {
    init {
        window?.setGravity(Gravity.BOTTOM)
    }
}
