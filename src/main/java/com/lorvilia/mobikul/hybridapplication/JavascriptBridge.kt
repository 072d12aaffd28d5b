/*
 * Gives JavaScript in a WebView a few native actions: queueing a file download with the page's
 * cookies, returning a push notification token, opening a share sheet for a URL, and changing
 * messaging topic subscriptions. The methods share no state and only use the Context passed in to
 * read strings, get the download service, show toasts and start activities.
 */
package com.lorvilia.mobikul.hybridapplication

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.melodytracks.android.R

class JavascriptBridge(private val context: Context) {

    /**
     * download the file given in the url
     * @param url
     */
    @Suppress("unused")
    @JavascriptInterface
    fun downloadFileOnDevice(url: String,  fileName: String?, mimeType: String?) {
        println("url -->$url")

        println("fileName -->$fileName")

        println("mimeType -->$mimeType")

        try {
            // When no name is given, the last URL path segment is used, so ".../docs/report.pdf"
            // becomes "report.pdf"; a missing MIME type falls back to PDF.
            val file = if (TextUtils.isEmpty(fileName)) url.split("/").last() else fileName
            val mime = if (TextUtils.isEmpty(mimeType)) "application/pdf" else mimeType
            val request = DownloadManager.Request(Uri.parse(url))
            // The download manager makes its own request, so the WebView's cookies for this URL
            // are copied in to let downloads that need the page's session succeed.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            request.setDescription(context.resources.getString(R.string.download_started))
            request.setTitle(file)
            request.allowScanningByMediaScanner()

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
            request.setMimeType(mime)

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Enqueueing returns at once and the download runs in the background, so the toast
            // only means the request was queued.
            downloadManager.enqueue(request)

            Toast.makeText(context, context.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure, such as a bad URL, is caught here and shown as a toast instead of
            // reaching the JavaScript caller.
            e.printStackTrace()
            Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * returns the stored notification token, falling back to the Firebase instance token
     */
    @Suppress("unused")
    @JavascriptInterface
    fun getMobileNotificationToken(): String? {
        val token = MainActivity.getToken()
        // Null and empty both count as missing here, and the Firebase fallback may itself be null.
        if(!TextUtils.isEmpty(token)){
            return token
        }
        return FirebaseInstanceId.getInstance().token
    }

    /**
     * Android sharesheet intent
     */
    @Suppress("unused")
    @JavascriptInterface
    fun onClickShareButton(url: String) {
        var intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.type = "text/plain"
        // This chooser overload needs API 22, so older devices start the plain send intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = Intent.createChooser(intent, "Choose an Action:", null)
        }
        context.startActivity(intent)

    }


    /**
     * subscribe and unsubscribe the given topics to fcm
     */
    @Suppress("unused")
    @JavascriptInterface
    fun subscribeToTopics(topics: Array<String>?, unsubscribeTopics: Array<String>?) {
        println("--  subscribeToTopics  --")
        println("topicArray :--> ${topics?.size}" )
        println("unsubscribeTopicArray :--> ${unsubscribeTopics?.size}" )

        // Null or empty arrays are skipped, so JavaScript can pass just one of the two lists.
        if (unsubscribeTopics != null && unsubscribeTopics.isNotEmpty()) {
            FCMFirebaseMessagingService().unsubscribeFromTopics(unsubscribeTopics)
            for (unsubscribeTopic in unsubscribeTopics) {
                println("unsubscribeTopicArray --> " + unsubscribeTopic)

            }
        }
        if (topics != null && topics.isNotEmpty()) {
            FCMFirebaseMessagingService().subscribeToTopics(topics)
            for (topic in topics) {
                println("TopicArray --> " + topic)
            }
        }
    }
}
