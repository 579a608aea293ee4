/*
 * Gives the camera page two buttons. Capture opens PictureSelector's camera for an image, loaded
 * through GlideEngine, and passes the first result's real path to the host MainActivity's
 * image2Txt; cancelling does nothing. Album leaves picking to the activity's openAlbum. The
 * fragment holds no state and casts its activity, so only MainActivity can host it.
 */
package com.bribenor.scanner

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.bribenor.scanner.v2.MainActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

class CameraFragment : Fragment(R.layout.fragment_camera) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val main = activity as MainActivity
        view.findViewById<View>(R.id.btn_capture).setOnClickListener {
            PictureSelector.create(this).openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: List<LocalMedia>) = main.image2Txt(result[0].realPath)

                    override fun onCancel() {}
                })
        }
        view.findViewById<View>(R.id.btn_album).setOnClickListener { main.openAlbum() }
    }
}
