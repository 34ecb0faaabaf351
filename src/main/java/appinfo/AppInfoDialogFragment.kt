/*
 * Shows an info panel for the running app: its package name, a fixed version label, cache and data
 * sizes, and the last update time. When the view is created it first logs every path under the
 * app's private data directory, then fills the text fields and computes storage figures. On API 26
 * and above the sizes come from StorageStatsManager. Below that it tries a reflective package-size
 * query whose observer callback fills the fields, and on any exception it measures cacheDir and
 * dataDir directly. The two buttons only forward to the onConfirm and onCancel callbacks, which
 * the host assigns.
 */
package appinfo

import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.stats.PackageSizeObserver
import com.welbera.androidiptv.utils.viewBinding
import app.utils.AppUtils
import com.welbera.androidiptv.databinding.AppInfoDialogBinding
import com.phtvqd.qd.R
import java.io.File

class AppInfoDialogFragment: BaseFragment() {
    private val binding by viewBinding(AppInfoDialogBinding::bind)
    /**
     * Invoked by the clear-data button; defaults to a no-op, so a click does nothing until the
     * host assigns it.
     */
    var onConfirm: () -> Unit = {}
    /**
     * Invoked by the clear-cache button; also a no-op until assigned.
     */
    var onCancel: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val packageName = requireActivity().packageName
        val root = File("/data/data/$packageName/")
        // walk() visits the root and then every descendant, top-down. joinToString puts ", "
        // between the per-file entries, so everything goes into a single log message.
        val text =  root.walk()
            .asSequence()
            .joinToString {
                " file : $it \n"
            }
        Log.d("AppInfo", text)
        binding.txtAppId.text = packageName
        binding.txtVersion.text = "(1671343019) 1.2.4.553"

        showStorageInfo()

        binding.btnClearData.setOnClickListener { onConfirm() }
        binding.btnClearCache.setOnClickListener { onCancel() }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.app_info_dialog, container, false)
    }


    private fun showStorageInfo() {
        val packageManager = requireActivity().packageManager
        val packageName = requireActivity().packageName
        // The PackageInfoFlags overload only exists from API 33, so older versions use the
        // int-flags call. Flags of 0 request only base fields such as lastUpdateTime.
        val pinfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageManager = requireActivity().getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            // Queries the default internal volume for the current user. cacheBytes and dataBytes
            // are reported separately, so the cache is not subtracted from the data figure.
            val stats = storageManager.queryStatsForPackage(  StorageManager.UUID_DEFAULT, requireActivity().packageName, android.os.Process.myUserHandle())
            binding.txtCache.text =  AppUtils.formatSize(stats.cacheBytes)
            binding.txtData.text =  AppUtils.formatSize(stats.dataBytes)
        } else {
            // The callback ignores whatever the observer delivers and walks the directories
            // itself. Through context?. it leaves the text null if the fragment has been detached.
            val sizeObserver = PackageSizeObserver {
                binding.txtCache.text =  context?.cacheDir?.let { file ->
                    AppUtils.formatSize(AppUtils.directorySize(file))
                }

                binding.txtData.text =  context?.dataDir?.let { file ->
                    AppUtils.formatSize(AppUtils.directorySize(file))
                }
            }
            // Query the package size via reflection; on failure fall back to measuring the directories
            runCatching {
                val method = pinfo.javaClass.getMethod("getPackageSizeInfo", String::class.java, PackageSizeObserver::class.java)
                method.invoke(packageManager, packageName, sizeObserver)
            }.onFailure {
                binding.txtCache.text =  context?.cacheDir?.let { file ->
                    AppUtils.formatSize(AppUtils.directorySize(file))
                }

                binding.txtData.text =  context?.dataDir?.let { file ->
                    AppUtils.formatSize(AppUtils.directorySize(file))
                }
            }
        }
        // lastUpdateTime is in epoch milliseconds and is shown as day-month-year with a 24-hour
        // time.
        binding.txtUpdate.text =  AppUtils.formatDate(pinfo.lastUpdateTime,"dd-MM-yyyy HH:mm")
    }
}
