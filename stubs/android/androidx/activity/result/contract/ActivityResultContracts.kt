// Stand-in for androidx.activity.result.contract.ActivityResultContracts (Android-only, its AAR
// can't be had here), with the one contract the app uses: picking content of a MIME type.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.net.Uri

class ActivityResultContracts {
    class GetContent {
        fun createIntent(input: String): Intent =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)

        fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
