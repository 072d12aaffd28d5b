/*
 * Hosts the shop's web pages in a WebView and decides where each link goes, with a splash image
 * and progress bar shown until the first page finishes. On start it creates a notification
 * channel, asks for runtime permissions and loads either a URL passed in through the intent or the
 * fixed start URL. It also asks Firebase for this device's instance-id token. PageWebViewClient
 * switches between the web view and the no-internet view as pages load or fail, and sends outside
 * links to other apps. TokenReceiver writes the token into the companion, which holds it for the
 * whole process.
 */
package com.lorvilia.mobikul.hybridapplication

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.melodytracks.android.R
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    private var handler: Handler?= null

    // Reports whether the active network is connected. If no network is active the result stays
    // false. Any exception is printed and answered with true, so a failed check lets the page load
    // go ahead instead of showing the offline view.
    fun isNetworkAvailable(): Boolean {
        try {
            var result = false
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connectivityManager.activeNetworkInfo != null) {
                val netInfo = connectivityManager.activeNetworkInfo
                result = netInfo.isConnected
            }
            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setupNotificationChannel()

        // Starts in splash state with the web view hidden. The branch below either shows the web
        // view or switches everything to the offline view. When the page finishes, onPageFinished
        // clears the splash and progress bar.
        splash_iv.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        web_view.visibility = View.GONE
        no_internet_view.visibility = View.GONE

        handler= Handler()

        val webSettings = web_view.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)

        val permsRequestCode = 0
        // All of these permissions go out in one request with code 0, and nothing in this class
        // reads the answer.
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK,Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ANSWER_PHONE_CALLS,Manifest.permission.BIND_INCALL_SERVICE,
                Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.PROCESS_OUTGOING_CALLS)
        ActivityCompat.requestPermissions(this, perms, permsRequestCode)

        web_view.setWebViewClient(PageWebViewClient())
        web_view.setWebChromeClient(GeolocationChromeClient())

        if (isNetworkAvailable()) {
            no_internet_view.visibility = View.GONE
            web_view.visibility = View.VISIBLE
            // An intent extra named redirect_url overrides the start page. Without it, the fixed
            // start URL is loaded, which already carries the device and os query parameters.
            if (intent!= null && intent.hasExtra("redirect_url")){
                web_view.loadUrl(intent.getStringExtra("redirect_url"))
            }else {
                web_view.loadUrl("https://shop.example/?device=mobile&os=android")
            }
        } else {
            no_internet_view.visibility = View.VISIBLE
            web_view.visibility = View.GONE
            splash_iv.visibility = View.GONE
            progressBar.visibility = View.GONE
        }

        web_view.addJavascriptInterface(JavascriptBridge(this), "MobikulOCHybrid")

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(TokenReceiver.instance)
    }

    // Back steps through the web view's own history. Only when that history is empty does the key
    // fall through to the default handling, which leaves the activity.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (web_view.canGoBack()) {
                web_view.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)

    }

    inner class PageWebViewClient : WebViewClient(){

        /**
         * Runs when any page finishes. The no-internet view is hidden only if the network is up
         * again. The web view is always made visible, and the splash image and progress bar are
         * always cleared.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            if (isNetworkAvailable()) {
                if (no_internet_view.visibility == View.VISIBLE) {
                    no_internet_view.visibility = View.GONE
                }
            }
            if (web_view.visibility == View.GONE) {
                web_view.visibility = View.VISIBLE
            }
            if (splash_iv.visibility == View.VISIBLE) {
                splash_iv.visibility = View.GONE
            }
            if (progressBar.visibility == View.VISIBLE) {
                progressBar.visibility = View.GONE
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
            println("url --> $url")
            super.onPageStarted(view, url, bitmap)
            // Shows the progress bar for each navigation; onPageFinished hides it again.
            progressBar.visibility = View.VISIBLE
        }

        /**
         * This is the older error callback. The API 23 overload below also fires for failed
         * subresources, but both only change the view when the network check says offline.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                no_internet_view.visibility = View.VISIBLE
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                no_internet_view.visibility = View.VISIBLE
            }
        }

        /**
         * An HTTP error status alone does not switch views. Only a failed network check makes the
         * page give way to the no-internet view.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, response)
            if (!isNetworkAvailable()) {
                view?.visibility = View.GONE
                no_internet_view.visibility = View.VISIBLE
            }
        }

        /**
         * Leaves the load waiting until the user taps one of the dialog buttons, and each button
         * hands its answer to the SslErrorHandler it was given.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // proceedAlert
            val builder = AlertDialog.Builder(this@MainActivity, R.style.AlertDialogTheme)
            builder.setMessage(getString(R.string.want_to_proceed))
            builder.setPositiveButton(getString(R.string.dialog_continue), ProceedClickListener(handler))
            builder.setNegativeButton(getString(R.string.dialog_cancel), CancelClickListener(handler))
            builder.create().show()
        }

        /**
         * Newer request-based overload, called from API 24 on; the String overload below repeats
         * the same rules for older versions. Every branch returns true, so the WebView never loads
         * a request by itself. Branches are tested in order with contains on the whole URL, so a
         * same-host link whose query holds "tel:" would open the dialer, not the page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            println("urlToLoad --->" + request.url.toString())
            // Only the host is compared, so links on that host match under either scheme and with
            // any path.
            val host = Uri.parse("https://shop.example/").getHost()
            if (request.url.toString().contains("https://api.whatsapp.com/")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(request.url.toString())
                startActivity(intent)
                return true
            } else if (request.url.toString().contains("whatsapp://")) {
                val intent = Intent(Intent.ACTION_VIEW)
                val openUrl = request.url.toString().replace("whatsapp://", "https://api.whatsapp.com/")
                intent.data = Uri.parse(openUrl)
                startActivity(intent)
                return true
            }else if (request.url.toString().contains("tel:")) {
                // ACTION_DIAL only fills in the dialer with the number and does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(request.url.toString())
                startActivity(intent)
                return true
            } else if (request.url.host == host) {
                if (isNetworkAvailable()) {
                    no_internet_view.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                    // The page is reloaded in the web view with device=mobile and os=android
                    // appended. For example, a link with path /cart becomes
                    // /cart?device=mobile&os=android.
                    web_view.loadUrl(request.url.buildUpon().appendQueryParameter("device", "mobile").appendQueryParameter("os", "android").build().toString())
                    return true
                } else {
                    no_internet_view.visibility = View.VISIBLE
                    web_view.visibility = View.GONE
                    return true
                }
            } else {
                if (isNetworkAvailable()) {
                    no_internet_view.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                    // Links to other hosts leave the app and open in whatever handles ACTION_VIEW
                    // for that URL. When offline, nothing is opened and the no-internet view is
                    // shown.
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                } else {
                    no_internet_view.visibility = View.VISIBLE
                    web_view.visibility = View.GONE
                    return true
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            println("urlToLoad --->$url")
            val host = Uri.parse("https://shop.example/").getHost()
            if (url.contains("https://api.whatsapp.com/")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
                return true
            }else if (url.contains("whatsapp://")) {
                val intent = Intent(Intent.ACTION_VIEW)
                val openUrl = url.replace("whatsapp://", "https://api.whatsapp.com/")
                intent.data = Uri.parse(openUrl)
                startActivity(intent)
                return true
            }else if (url.contains("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url)
                startActivity(intent)
                return true
            } else if (Uri.parse(url).getHost() == host) {
                if (isNetworkAvailable()) {
                    no_internet_view.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                    web_view.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("device", "mobile").appendQueryParameter("os", "android").build().toString())
                    return true
                } else {
                    no_internet_view.visibility = View.VISIBLE
                    web_view.visibility = View.GONE
                    return true
                }
            } else {
                if (isNetworkAvailable()) {
                    no_internet_view.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                } else {
                    no_internet_view.visibility = View.VISIBLE
                    web_view.visibility = View.GONE
                    return true
                }
            }
        }

        inner class ProceedClickListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                handler.cancel()
            }
        }

        inner class CancelClickListener(private val handler: SslErrorHandler): DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                handler.cancel()
            }
        }
    }

    inner class GeolocationChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Location is granted only to pages whose host matches the start URL's host, and every
            // other origin is refused. Passing false for retain means the decision is not
            // remembered, so the prompt callback runs again on later requests.
            callback.invoke(origin, Uri.parse(origin).host == Uri.parse("https://shop.example/").host, false)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun setupNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("com.melodytracks.android", "Shopping", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(true)
            // The vibration pattern alternates wait and vibrate times in milliseconds, starting
            // with a 100 ms wait.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(notificationChannel)
        }
    }

    // Stateless listener shared through a single instance. A failed task or a null result leaves
    // the stored token unchanged.
    class TokenReceiver : OnCompleteListener<InstanceIdResult> {
        companion object {
            val instance = TokenReceiver()
        }

        override fun onComplete(task: Task<InstanceIdResult>) {
            val tokenResult = if (task.isSuccessful) task.getResult() else null
            if (tokenResult != null) {
                MainActivityCompanion.setToken(tokenResult.getToken())
            }
        }
    }

    // Holds the token for the whole process, not for one activity. It keeps its initial value
    // until the asynchronous Firebase task started in onCreate completes, so a read before then
    // gets that initial value.
    companion object MainActivityCompanion {
        // Firebase instance id token of this device
        private var token: String = ""

        fun getToken(): String {
            return token
        }

        fun setToken(token: String) {
            this.token = token
        }
    }
}
