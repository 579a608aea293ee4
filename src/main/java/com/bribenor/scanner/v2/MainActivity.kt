/*
 * Hosts the main screen: two content fragments switched by a bottom navigation bar, a tab strip
 * and pager of title pages that pick a recognition mode, and a gallery path that sends a cropped
 * image to detect. onCreate builds everything in a fixed order: restore the content index, open
 * the history store, rebuild the content fragments, then wire navigation and pager. selectPos
 * picks the visible content fragment and survives recreation. modePos follows the pager page and,
 * with mask_layer's visibility, decides which Image2Txt imageTxt returns. Back presses are taken
 * over to show an interstitial ad and an exit sheet.
 */
package com.bribenor.scanner.v2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bribenor.scanner.CameraFragment
import com.bribenor.scanner.GlideEngine
import com.bribenor.scanner.R
import com.bribenor.scanner.ad.AdSdk
import com.bribenor.scanner.model.Image2Txt
import com.bribenor.scanner.model.db.ResultHistoryDao
import com.bribenor.scanner.net.Url
import com.bribenor.scanner.utils.detect
import com.bribenor.scanner.v2.fragment.MineFragment
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.tbruyelle.rxpermissions2.RxPermissions

class MainActivity : QMUIFragmentActivity(), TTAdNative.NativeExpressAdListener {
    /**
     * Content fragments in display order, the camera fragment at index 0 and the profile fragment
     * at index 1; selectPos indexes into this list.
     */
    private val fragments: MutableList<Fragment> = ArrayList()
    /**
     * Index of the visible content fragment, restored from SAVE_POS in onCreate and written back
     * in onSaveInstanceState.
     */
    private var selectPos = 0

    var resultDao: ResultHistoryDao? = null
    /**
     * Index into TITLE_LIST of the pager page last selected; starts at 0 and only the page-change
     * listener changes it.
     */
    var modePos = 0
    var fakeFragmentAdapter: FakeFragmentAdapter? = null
    /**
     * One title page per TITLE_LIST entry in the same order, so a pager position is also a
     * TITLE_LIST index.
     */
    val fmList = mutableListOf<FakeFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_main)

        // On a fresh start savedInstanceState is null, and both fallbacks give 0, the camera
        // fragment.
        selectPos = savedInstanceState?.getInt(SAVE_POS, 0) ?: 0
        resultDao = ResultHistoryDao(this)
        // Order matters: fragments must be filled before initFragment adds them, and initNav's
        // initial selection calls switchTab, which indexes into fragments.
        clearFragmentAndAdd()
        initFragment()
        initNav()
        initPager()
    }

    @SuppressLint("CheckResult")
    fun openAlbum() {
        val rxPermissions = RxPermissions(this) // where this is an Activity or Fragment instance
        // The gallery opens only once the storage permission is granted; a denial does nothing,
        // and an error from the request is only printed.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe({
                if (it) {
                    // One image, no camera entry, free-form cropping; the cropped file's path
                    // (cutPath) is what goes to detect.
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .compressQuality(80)
                        .maxSelectNum(1)
                        .isCamera(false)
                        .isEnableCrop(true)
                        .freeStyleCropEnabled(true)
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: List<LocalMedia>) {
                                // Taking result[0] relies on maxSelectNum(1). imageTxt is read
                                // when the pick returns, so the mode in force at that moment is
                                // used, not the one when the gallery opened.
                                detect(
                                    this@MainActivity,
                                    result[0].cutPath,
                                    imageTxt.type,
                                    imageTxt,
                                    resultDao!!
                                )
                            }

                            override fun onCancel() {}
                        })
                }

            }, {
                it.printStackTrace()
            })
    }

    private fun initPager() {
        findViewById<QMUITabSegment>(R.id.tabs).setDefaultNormalColor(
            ContextCompat.getColor(
                this,
                R.color.home_tab_normal_color
            )
        )
        findViewById<QMUITabSegment>(R.id.tabs).setDefaultSelectedColor(
            ContextCompat.getColor(this, R.color.home_tab_selected_color)
        )

        // Each TITLE_LIST entry adds one tab and one page with the same typeName, keeping tab,
        // page and list indices aligned.
        for (i in TITLE_LIST.indices) {
            findViewById<QMUITabSegment>(R.id.tabs).addTab(QMUITabSegment.Tab(TITLE_LIST[i].typeName))
            fmList.add(FakeFragment().apply { arguments = bundleOf("title" to TITLE_LIST[i].typeName) })
        }
        fakeFragmentAdapter = FakeFragmentAdapter(supportFragmentManager, fmList)
        findViewById<QMUIViewPager>(R.id.pager).adapter = fakeFragmentAdapter
        // The false argument keeps the tabs added above instead of taking titles from the adapter.
        findViewById<QMUITabSegment>(R.id.tabs).setupWithViewPager(
            findViewById<QMUIViewPager>(R.id.pager),
            false
        )
        findViewById<QMUITabSegment>(R.id.tabs).notifyDataChanged()

        findViewById<QMUIViewPager>(R.id.pager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            // Records the chosen mode and fades the title on the newly selected page. For example,
            // swiping to position 2 sets modePos to 2, so imageTxt then returns TITLE_LIST[2]
            // while the mask is showing.
            override fun onPageSelected(position: Int) {
                fmList[position].apply {
                    modePos = position
                    updateAlpha()
                }
            }

        })
    }

    /**
     * Chosen on every read. It returns a TITLE_LIST mode only when fragment 0 is showing and
     * mask_layer is visible, which initNav sets just for find_tab; otherwise it falls back to
     * Url's general default. lesson_tab also shows fragment 0 but hides the mask, so it gets the
     * general default.
     */
    private val imageTxt: Image2Txt
        get() {
            return if (selectPos == 0 && findViewById<LinearLayout>(R.id.mask_layer).visibility == View.VISIBLE) TITLE_LIST[modePos]
            else Url.getGeneral_basic()
        }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        resetPos(intent)
    }

    /**
     * Removes the fragments restored after a recreation, pager pages included, before creating
     * new ones. On a first onCreate there are none, so only the two adds run.
     */
    private fun clearFragmentAndAdd() {
        fragments.addAll(supportFragmentManager.fragments)
        for (fragment in fragments) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        fragments.clear()
        // Fresh instances are made on every onCreate, and their place in this list is their
        // content index.
        fragments.add(CameraFragment())
        fragments.add(MineFragment())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the content index lets a recreated activity reopen the same fragment.
        outState.putInt(SAVE_POS, selectPos)
    }

    private fun initFragment() {
        // Both content fragments are added at once and kept alive, and switching only hides and
        // shows them. Each is tagged with its index, and only the one at selectPos starts visible.
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { index, fragment ->
            transaction.add(R.id.fragment_container, fragment, index.toString())
            if (index == selectPos) {
                transaction.show(fragment)
            } else {
                transaction.hide(fragment)
            }
        }
        transaction.commit()
    }


    private fun switchTab(pos: Int) {
        // When pos already equals selectPos no transaction runs, so the same fragment is not
        // hidden and shown again; selectPos is assigned either way.
        if (selectPos != pos) {
            supportFragmentManager.beginTransaction().hide(fragments[selectPos]).show(fragments[pos])
                .commit()
        }
        selectPos = pos
    }

    private fun showInterstitialAdWhenExit() {
        // The interstitial request and the exit sheet start together. The sheet's exit button
        // closes it and finishes the activity, while cancel only closes the sheet.
        AdSdk.getInstance().showInterAd(this, this, true)
        val bottomSheet = QMUIBottomSheet(this)
        bottomSheet.setContentView(R.layout.header_layout)
        bottomSheet.findViewById<View>(R.id.tv_cancel).setOnClickListener { bottomSheet.dismiss() }
        bottomSheet.findViewById<View>(R.id.tv_exit).setOnClickListener {
            bottomSheet.dismiss()
            ActivityCompat.finishAfterTransition(this)
        }
        bottomSheet.show()
    }


    private fun initNav() {
        // Three menu items map onto two fragments. find_tab and lesson_tab both show fragment 0
        // and differ only in mask_layer visibility, and main_tab shows fragment 1. Returning true
        // marks the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.bottom_nav).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.find_tab -> {
                    findViewById<LinearLayout>(R.id.mask_layer).visibility = View.VISIBLE
                    switchTab(0)
                }
                R.id.lesson_tab -> {
                    findViewById<LinearLayout>(R.id.mask_layer).visibility = View.INVISIBLE
                    switchTab(0)
                }
                R.id.main_tab -> {
                    findViewById<LinearLayout>(R.id.mask_layer).visibility = View.INVISIBLE
                    switchTab(1)
                }
            }
            true
        }
        // Setting selectedItemId fires the listener above, which syncs the fragment and the mask.
        // selectPos 1 reselects the third menu item and anything else the first, so a restored
        // selectPos of 0 always lands on the first item.
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId =
            findViewById<BottomNavigationView>(
                R.id.bottom_nav
            ).menu.getItem(if (selectPos == 1) 2 else 0).itemId
    }

    private fun resetPos(intent: Intent?) {
        // A RESET_POS extra set to true selects the third bottom-nav item through the same
        // listener; a null intent or a missing extra changes nothing.
        val reset = intent?.getBooleanExtra(RESET_POS, false) ?: false
        if (reset) {
            findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId =
                findViewById<BottomNavigationView>(
                    R.id.bottom_nav
                ).menu.getItem(2).itemId
        }
    }

    /**
     * Gives the QMUI activity base the id of the view it treats as its context view.
     */
    override fun getContextViewId(): Int {
        return R.id.zjz
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here and never reaches the default handling, so leaving only happens
        // through the exit sheet.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showInterstitialAdWhenExit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun image2Txt(filePath: String) {
        // Same detection path as the gallery result, for a file path supplied by another caller;
        // imageTxt is evaluated at the moment of the call.
        detect(this, filePath, imageTxt.type, imageTxt, resultDao!!)
    }

    override fun onError(code: Int, message: String?) {
    }

    override fun onNativeExpressAdLoad(ad: MutableList<TTNativeExpressAd>?) {
        // Only the first ad is used. It is shown as an interaction ad once rendering succeeds, and
        // the render() call below starts that rendering.
        if (ad!!.size > 0) {
            ad[0].setExpressInteractionListener(object :
                TTNativeExpressAd.AdInteractionListener {
                override fun onAdDismiss() {}

                override fun onAdClicked(view: View?, type: Int) {}

                override fun onAdShow(view: View?, type: Int) {}

                override fun onRenderFail(view: View?, msg: String?, code: Int) {}

                override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                    ad[0].showInteractionExpressAd(this@MainActivity)
                }
            })
            ad[0].render()
        }
    }

    companion object {
        const val RESET_POS = "reset_pos"
        /**
         * List order sets the tab order and the modePos indices, and each entry's typeName becomes
         * the tab and page title.
         */
        val TITLE_LIST =
            mutableListOf(
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/plant",
                    "花卉",
                    12
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/plant",
                    "植物",
                    8
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/animal",
                    "动物",
                    9
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/landmark",
                    "城市建筑",
                    15
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/classify/ingredient",
                    "水果",
                    10
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v2/logo",
                    "品牌LOGO",
                    13
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v2/dish",
                    "菜品",
                    14
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v1/currency",
                    "货币",
                    16
                ),
                Image2Txt(
                    "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general",
                    "商品",
                    17
                )
            )
        const val SAVE_POS = "save_pos"
        const val REQUEST_CODE_CHOOSE = 23
    }
}
