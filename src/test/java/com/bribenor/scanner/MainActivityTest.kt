/*
 * Robolectric tests drive MainActivity against a loopback RecognitionServer: start points Url at
 * the server with matching credentials and sets the activity up, then tests click views, select
 * bottom tabs and call picker listeners directly. Recognition finishes on another thread, so
 * awaitDialog polls the main looper for the dialog it shows. Expected texts follow the server's
 * echo of endpoint path and image size.
 */
package com.bribenor.scanner

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bribenor.scanner.net.Url
import com.bribenor.scanner.v2.MainActivity
import com.bribenor.scanner.v2.fragment.MineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.*
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import recognition.RecognitionServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = RecognitionServer("key", "secret")
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 300 bytes make the server report "300 bytes" and a score of 300 % 1000 / 1000.0 = 0.3, as
     * asserted below.
     */
    private val image = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(300)) }
    /**
     * A var so recreationKeepsTheShownPage can swap controllers; activity, nav and pager read the
     * current one each time.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    private val activity get() = controller.get()
    private val nav get() = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
    private val pager get() = activity.findViewById<ViewPager>(R.id.pager)

    @Before
    fun start() {
        Url.host = server.host
        Url.apiKey = "key"
        Url.secretKey = "secret"
        controller.setup()
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs tasks queued on the main looper, such as runOnUiThread posts and fragment transactions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun select(tab: Int) {
        nav.selectedItemId = tab
        idle()
    }

    private fun page(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!

    /**
     * Relies on the tab strip holding one row of TextViews, the layout the QMUITabSegment stub
     * builds.
     */
    private fun tab(i: Int) = (activity.findViewById<ViewGroup>(R.id.tabs).getChildAt(0) as ViewGroup).getChildAt(i) as TextView

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Robolectric removes the intent it returns, so each call consumes one start; null when none
     * is queued.
     */
    private fun started() = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Tries 500 times with 10 ms sleeps, roughly five seconds, then resets the shadow so a later
     * call cannot see the same dialog again.
     */
    private fun awaitDialog(): String {
        repeat(500) {
            idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { ShadowAlertDialog.reset(); return shadowOf(it).message.toString() }
            Thread.sleep(10)
        }
        throw AssertionError("no dialog")
    }

    @Test
    fun mainScreenShowsNavCameraAndCategoryPages() {
        assertEquals(3, nav.menu.size())
        assertTrue(page("0") is CameraFragment && page("0").isVisible && page("1") is MineFragment && page("1").isHidden)
        MainActivity.TITLE_LIST.forEachIndexed { i, title ->
            pager.currentItem = i
            idle()
            assertEquals(title.typeName, tab(i).text)
            assertEquals(title.typeName, activity.fmList[i].view!!.findViewById<TextView>(R.id.tv_title).text)
        }
    }

    @Test
    fun bottomNavSwitchesModeAndPage() {
        val mask = activity.findViewById<View>(R.id.mask_layer)
        // lesson_tab and find_tab both keep the camera page and differ only in the mask; main_tab
        // switches to the mine page.
        select(R.id.lesson_tab)
        assertTrue(mask.visibility == View.INVISIBLE && page("0").isVisible)
        select(R.id.main_tab)
        assertTrue(page("1").isVisible && page("0").isHidden)
        select(R.id.find_tab)
        assertTrue(mask.visibility == View.VISIBLE && page("0").isVisible && page("1").isHidden)
    }

    @Test
    fun tabTapSelectsPageAndFadesTitle() {
        tab(2).performClick()
        idle()
        assertEquals(listOf(2, 2), listOf(pager.currentItem, activity.modePos))
        assertNotNull(activity.fmList[2].titleView!!.animation)
    }

    @Test
    fun photoGoesToSelectedCategoryOrToGeneralText() {
        pager.currentItem = 2
        click(R.id.btn_capture)
        // No camera runs; the callback is invoked through PictureSelectionConfig.listener, and
        // page 2 is expected to route to the animal endpoint.
        assertEquals(PictureSelectorCameraEmptyActivity::class.java.name, started())
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { realPath = image.path }))
        assertEquals("/rest/2.0/image-classify/v1/animal 300 bytes 0.3", awaitDialog())
        select(R.id.lesson_tab)
        activity.image2Txt(image.path)
        // After lesson_tab the general_basic OCR answer is expected, its two words entries joined
        // by a newline.
        assertEquals("/rest/2.0/ocr/v1/general_basic\n300 bytes", awaitDialog())
        assertEquals(listOf("文字", "动物"), activity.resultDao!!.list().map { it.typeName })
    }

    @Test
    fun recognitionFailuresAreShownAndNotSaved() {
        // The missing file fails before any request; only the prefix is checked since the message
        // comes from the IO exception.
        activity.image2Txt(image.path + ".missing")
        assertTrue(awaitDialog().startsWith("识别失败"))
        Url.secretKey = "wrong"
        activity.image2Txt(image.path)
        // A wrong secret gets error_description "unknown client id", shown after the prefix, and
        // no row is saved.
        assertEquals("识别失败：unknown client id", awaitDialog())
        assertTrue(activity.resultDao!!.list().isEmpty())
    }

    @Test
    fun albumOpensGalleryOnlyWhenGranted() {
        click(R.id.btn_album)
        // Consumes anything started while asking for the permission, so the null check below sees
        // only later starts.
        started()
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        idle()
        assertNull(started())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        click(R.id.btn_album)
        idle()
        assertEquals(PictureSelectorActivity::class.java.name, started())
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { cutPath = image.path }))
        assertEquals("/rest/2.0/image-classify/v1/plant 300 bytes 0.3", awaitDialog())
    }

    @Test
    fun minePageListsSavedResults() {
        activity.image2Txt(image.path)
        awaitDialog()
        select(R.id.main_tab)
        assertEquals("花卉\n/rest/2.0/image-classify/v1/plant 300 bytes 0.3", page("1").view!!.findViewById<TextView>(R.id.tv_history).text)
    }

    @Test
    fun backKeyShowsExitSheetAndAd() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val sheet = ShadowDialog.getLatestDialog()
        // Expects the exit sheet plus one other dialog, as the stub ad SDK shows ads in a Dialog;
        // the sheet must be the latest shown for its views to be found.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        sheet.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(sheet.isShowing || activity.isFinishing)
        sheet.findViewById<View>(R.id.tv_exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetPosIntentShowsMinePage() {
        controller.newIntent(Intent().putExtra(MainActivity.RESET_POS, true))
        idle()
        assertTrue(nav.selectedItemId == R.id.main_tab && page("1").isVisible)
    }

    @Test
    fun recreationKeepsTheShownPage() {
        // Each round builds a fresh activity, and after recreate the same page must be visible
        // with exactly one MineFragment, not a restored one plus a new one.
        for ((tab, mine) in listOf(R.id.lesson_tab to false, R.id.main_tab to true)) {
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            select(tab)
            controller.recreate()
            idle()
            val shown = activity.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(listOf(mine, !mine, 1), listOf(shown.any { it is MineFragment }, shown.any { it is CameraFragment }, activity.supportFragmentManager.fragments.count { it is MineFragment }))
        }
    }
}
