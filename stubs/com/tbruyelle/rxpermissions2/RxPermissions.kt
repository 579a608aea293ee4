// Stand-in for RxPermissions (not served), on the activity's result registry.
package com.tbruyelle.rxpermissions2

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.reactivex.Observable

class RxPermissions(private val activity: ComponentActivity) {
    /**
     * Takes a single permission in this stub, unlike RxPermissions, whose request accepts several
     * permissions as varargs.
     */
    fun request(permission: String): Observable<Boolean> = Observable.create { emitter ->
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = activity.activityResultRegistry.register("rx_permissions", ActivityResultContracts.RequestPermission()) {
            launcher.unregister()
            emitter.onNext(it)
            emitter.onComplete()
        }
        launcher.launch(permission)
    }
}
