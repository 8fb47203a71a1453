/*
 * A rounded panel that shows a "+N" coin count next to a coin icon, a unit label and a
 * description, inflated from a layout in init. Assigning isNightMode re-themes the background,
 * icon and the three texts together. onNightChanged reads the current night setting from
 * PluginRely to trigger that re-theme. Assigning mCoinNum rewrites the count text.
 */
package com.torbedor.iReader.ui.view.widget.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.vellelor.cata.bkyd.R
import com.torbedor.iReader.app.GlobalObserver
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.Util
import kotlin.properties.Delegates

class CenterNotifyView(mContext: Context) : ConstraintLayout(mContext), GlobalObserver.NightChangeObserver {

    /**
     * The observable stores the value before calling back, so mCoinNum already holds the new value
     * (5 shows "+5"). The initial 0 is never written because the callback runs only on assignment.
     */
    var mCoinNum: Int by Delegates.observable(0) { _, oldValue, newValue ->
        coinNumTextView.text = "+$mCoinNum"
    }
    /**
     * Every assignment re-themes, even when the value is unchanged.
     */
    var isNightMode: Boolean by Delegates.observable(PluginRely.getEnableNight()) { _, _, newValue -> refreshTheme() }

    /**
     * The lazy lookups resolve on first use, so they need the inflate in init to have run. The !!
     * throws if the layout lacks the id.
     */
    private val coinNumTextView: TextView by lazy { findViewById<TextView>(R.id.Id_tv_coin_num)!! }
    private val coinImageView: ImageView by lazy { findViewById<ImageView>(R.id.Id_iv_coin)!! }
    private val coinUnitTextView: TextView by lazy { findViewById<TextView>(R.id.Id_tv_coin_unit)!! }
    private val coinDesTextView: TextView by lazy { findViewById<TextView>(R.id.Id_tv_coin_des)!! }

    init {
        // This must come before refreshTheme, which reads the lazy views.
        View.inflate(mContext, R.layout.center_tips_layout, this)
        refreshTheme()
    }

    private fun refreshTheme() {
        val bgColor = if (isNightMode) -0xcccccd else -0x34000000
        val bg = Util.getShapeRoundBg(0, 0, Util.dipToPixel4(8f), bgColor)
        this.setBackground(bg)

        val coinImgRes = if (isNightMode) R.drawable.ic_push_coin_night else R.drawable.ic_push_coin_day
        coinImageView.setImageResource(coinImgRes)

        val textColor = if (isNightMode) -0x727273 else -0x1
        coinDesTextView.setTextColor(textColor)
        coinUnitTextView.setTextColor(textColor)
        coinNumTextView.setTextColor(textColor)
    }

    override fun onNightChanged() {
        isNightMode = PluginRely.getEnableNight()
    }
}
