/*
 * Shows this phone's name, Wi-Fi name and IPv4 address, asks a remote config whether a forced
 * update is due, and finds computers on the local network to list, or connects to one typed in by
 * IP address. onCreate wires the binding, the view model and the click handlers. onResume and the
 * refresh button each start a search on a background coroutine: findDeviceList calls
 * getZeroconfServices, which blocks for two seconds while resolveService callbacks fill a shared
 * list, then switches to the main thread to show the list or the "none found" text. The binding is
 * set in onCreate and must exist before onResume and any handler touch it.
 */
package com.solmero.webcam

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.solmero.webcam.databinding.ActivityMainBinding

import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate and read from click handlers and from findDeviceList's main-thread block, so
     * none of those may run before onCreate.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate and assigned again at the start of every findDeviceList call.
     */
    private lateinit var nsdManager: NsdManager

    private val PERMISSIONS = arrayOf<String>(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Attached to the binding in onCreate, so setting its observable fields (device name, Wi-Fi
     * name, IP address, search text) updates the layout.
     */
    val viewModel = MainActivityModel()
    // The handler before this screen's own, which ends the app after a crash; it is put back when
    // the screen goes.
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //把异常捕获后，写入log
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runBlocking {
                runCatching { Api().addExceptionLogAsync(e.message + "\n" + Log.getStackTraceString(e)) }
            }
            defaultHandler?.uncaughtException(thread, e)
        }
        val currentVersionCode = "0.0.4"
        lifecycleScope.launch {
            // A failed request or a thrown exception both end as null here, which leads to the
            // toast below instead of the version check.
            val config = runCatching { Api().getConfigAsync() }.getOrNull()
            Log.d("API", "config: $config")
            if (config != null) {
                // Versions are compared part by part, each padded to the same width: "0.0.4" against
                // "0.0.10" asks for an update, and an equal version does not.
                val padded =
                    { version: String -> version.split(".").joinToString(".") { it.padStart(9, '0') } }
                // Comparing padded strings only acts like a numeric comparison while each part has
                // at most nine digits; with unequal part counts the shorter one sorts first, so
                // "0.1" against "0.1.0" also asks for an update.
                val needUpdate = padded(currentVersionCode) < padded(config.force_update_version)
                if (needUpdate) {
                    // The dialog cannot be dismissed by back or outside taps; "cancel" closes this
                    // screen, and "download" opens the config's download address in another app.
                    withContext(Dispatchers.Main) {
                        //show a dialog to ask if user want to download the last version
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("应用程序需要更新")
                            .setMessage("请下载最新版本的应用程序")
                            .setPositiveButton("下载") { _, _ ->
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(config.download_url)
                                    )
                                )
                            }
                            .setNegativeButton("取消") { _, _ ->
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            } else {
                Toast.makeText(this@MainActivity, "获取配置信息失败", Toast.LENGTH_SHORT).show()
            }
        }
        //请求FINE_LOCATION权限
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is only started here; the rest of onCreate goes on at once, whether the
            // permission is granted or not.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                123
            )
        }
        // Keeps the display awake for as long as this screen is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.viewModel = viewModel
        Log.d("API", "add_log")
        // 初始化 NsdManager
        nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager

        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
        Log.d("API", "deviceName: $deviceName")
        viewModel.current_device_name.set(deviceName)
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // When the connection hides its name as "<unknown ssid>", the scan result with the same
        // BSSID supplies it; if no scan result matches, the placeholder is kept.
        val ssid =
            if (wifiInfo.ssid == "<unknown ssid>") {
                val scanResults = wifiManager.scanResults
                scanResults.firstOrNull {
                    it.BSSID == wifiInfo.bssid
                }?.SSID ?: "<unknown ssid>"
            } else {
                wifiInfo.ssid
            }
        // Android reports UTF-8 network names wrapped in double quotes, so "\"Home\"" is shown as
        // Home.
        viewModel.current_wifi_name.set(ssid.replace("\"", ""))
        binding.mainNotice.setOnClickListener {
            val url = "https://help.app-vendor.example/guide/"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        }
        binding.tutorialButton.setOnClickListener {
            val url = "https://help.app-vendor.example/guide/"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        }
        binding.ipConnect.setOnClickListener {
            val et = EditText(this)
            AlertDialog.Builder(this)
                .setTitle("请输入电脑端IP地址")
                .setView(et)
                .setPositiveButton("确定") { dialog: DialogInterface?, which: Int ->
                    val address = et.text.toString()
                    val intent: Intent = Intent(this, Camera2Activity::class.java)
                    intent.putExtra(
                        "url",
                        "http://$address:8089/connect"
                    )
                    startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .show()
        }
        // The break only leaves the inner loop, so each interface with a usable address sets the
        // field again, and the last such interface found wins. The check for "." keeps IPv4
        // addresses and skips IPv6 ones.
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!address.isLinkLocalAddress && !address.isLoopbackAddress && address != null) {
                    val ip = address.hostAddress
                    if (ip.contains(".")) {
                        viewModel.current_ip_address.set(ip)
                        break
                    }
                }
            }
        }
        // The button spins until the search coroutine finishes; the animation is cleared on the
        // main thread because view calls must run there.
        binding.refreshButton
            .setOnClickListener {
                val refreshButton = binding.refreshButton
                val rotateAnimation = RotateAnimation(
                    0f,
                    360f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
                rotateAnimation.duration = 1000
                rotateAnimation.repeatCount = Animation.INFINITE
                refreshButton.startAnimation(rotateAnimation)

                viewModel.searching_word.set("正在搜索可连接设备")
                binding.searchingIcon.visibility = View.VISIBLE
                binding.noDeviceWords.visibility= View.VISIBLE
                GlobalScope.launch {
                    findDeviceList()
                    withContext(Dispatchers.Main) {
                        refreshButton.clearAnimation()
                    }
                }
            }
        binding.setupIcon.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        lifecycleScope.launch {
            // Reports the "101" event once per onCreate; a failure to send is ignored.
            runCatching { Api().addLogAsync("101", "") }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Puts back the handler that was in place before onCreate replaced it.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    override fun onResume() {
        super.onResume()

        // Every return to this screen empties the list and starts a fresh search, so a stale list
        // is never shown while the new one is being built.
        val listView = findViewById<ListView>(R.id.device_list)

        // 创建空适配器
        val emptyAdapter = MyAdapter(this, emptyList())

        // 将适配器设置给 ListView
        listView.adapter = emptyAdapter
        viewModel.searching_word.set("正在搜索可连接设备")
        binding.searchingIcon.visibility = View.VISIBLE
        binding.noDeviceWords.visibility= View.VISIBLE
        val refreshButton = binding.refreshButton
        val rotateAnimation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnimation.duration = 1000
        rotateAnimation.repeatCount = Animation.INFINITE
        refreshButton.startAnimation(rotateAnimation)
        GlobalScope.launch {
            findDeviceList()
            withContext(Dispatchers.Main) {
                refreshButton.clearAnimation()
            }
        }


    }

    /**
     * The call blocks its thread for about two seconds inside getZeroconfServices, so it is
     * started from a background coroutine, and all view changes go through the Main dispatcher.
     */
    suspend fun findDeviceList() {
        Log.d("API", "findDeviceList: ")
        nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager
        val services = getZeroconfServices(nsdManager)
        for (service in services) {
            Log.d("API", "Service found: ${service.name} ${service.ip} (${service.port})")
        }
        withContext(Dispatchers.Main) {
            if (services.isEmpty()) {
                viewModel.searching_word.set("没有搜到可连接设备")
                binding.searchingIcon.visibility= View.VISIBLE
                binding.noDeviceWords.visibility= View.VISIBLE
            } else {
                // Reports the "102" event only when at least one device was found.
                lifecycleScope.launch {
                    runCatching { Api().addLogAsync("102","") }
                }
                // A new adapter replaces the previous one rather than adding to it, so the list
                // shows only this search's results.
                findViewById<ListView>(R.id.device_list).adapter = MyAdapter(this@MainActivity, services)
                binding.searchingIcon.visibility= View.GONE
                binding.noDeviceWords.visibility= View.GONE
            }
        }

    }

    /**
     * Returns true below Android M or when the context is null, without checking anything;
     * otherwise it returns false at the first permission not granted.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Browses "_http._tcp" over DNS-SD for a fixed two seconds. The list is filled from resolve
     * callbacks, so it only holds services resolved by then. Later callbacks append to a list that
     * is no longer read.
     */
    private fun getZeroconfServices(nsdManager: NsdManager): List<MyData> {
        // A copy-on-write list, because resolve callbacks add to it on NSD callback threads while
        // this thread makes its copy.
        val services = CopyOnWriteArrayList<MyData>()

        val discoveryListener = object : NsdManager.DiscoveryListener {
            // Written on an NSD callback thread and read here after the sleep, hence volatile. It
            // starts as true and is cleared only if discovery fails to start.
            @Volatile var started = true
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { started = false }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onServiceFound(service: NsdServiceInfo) {
                resolveService(nsdManager, service, services)
            }

            override fun onServiceLost(service: NsdServiceInfo) {}
        }

        nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        // 等待一段时间以获取服务信息
        Thread.sleep(2000)

        // Discovery must be stopped with the same listener instance that started it; one whose start
        // failed is no longer registered.
        if (discoveryListener.started) nsdManager.stopServiceDiscovery(discoveryListener)

        // Returns a snapshot, so later additions from late callbacks do not change what the caller
        // got.
        return services.toList()
    }

    private fun resolveService(
        nsdManager: NsdManager,
        serviceInfo: NsdServiceInfo,
        services: MutableList<MyData>
    ) {
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            // A failed resolve is logged and that service is left out of the list, except that older
            // platforms resolve one service at a time: a resolve refused as busy is asked again.
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d("API", "onResolveFailed: ")
                val errorMessage = when (errorCode) {
                    NsdManager.FAILURE_INTERNAL_ERROR -> "Internal error"
                    NsdManager.FAILURE_ALREADY_ACTIVE -> "Already active"
                    NsdManager.FAILURE_MAX_LIMIT -> "Max limit reached"
                    else -> "Unknown error"
                }
                Log.d("API", "onResolveFailed: errorMessage：$errorMessage")
                // The retry waits 100 ms on the callback thread and then calls resolveService
                // again; the number of retries is not limited.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    Thread.sleep(100)
                    resolveService(nsdManager, serviceInfo, services)
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // The resolved host's address as text, which becomes the device's address in the
                // list.
                val hostAddress = serviceInfo.host.hostAddress
                val port = serviceInfo.port
                val serviceName = serviceInfo.serviceName
                Log.d(
                    "API",
                    "onServiceResolved: ${serviceInfo.serviceType}, $hostAddress $port $serviceName"
                )
                // Only service names containing "Solmero" are kept, matched case-sensitively. The
                // port is stored as text, for example 8089 becomes "8089".
                if (serviceName.contains("Solmero")) {
                    val data = MyData(serviceName, hostAddress, port.toString())
                    services.add(data)
                }
            }
        })
    }
}
