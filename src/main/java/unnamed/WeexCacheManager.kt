/*
 * Prepares Weex JS bundles on an io thread. init runs initOnlineSource, which clears mIsOK, runs
 * initOriginalSource and, when that returns true, runs checkUpgrade. It sets mIsOK back to true on
 * the main thread after the single emission. Both steps read the config from WeexPagePaths'
 * configUrl, and checkUpgrade chooses a full or patch update from the version difference.
 * getWeexPath reads the stored bundle path, defaulting to "assets".
 */
package unnamed

import android.content.Context
import com.taobao.weex.bug.WeexPagePaths
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.math.BigDecimal

object WeexCacheManager {

    val WeexVersionKey = "weexversionkey"
    val WeexCodePathKey = "weexcodepath"
    val WeexCodeSizeKey = "weexcodesizekey"

    /**
     * This is false from the start of initOnlineSource until onNext is delivered on the main
     * thread.
     */
    var mIsOK = false
    val OriginalCodePath: String = "assets"

    fun init(context: Context) {
        initOnlineSource(context)
    }

    fun getWeexPath(): String {
        return PreferenceUtils.getInstance().getString(WeexCodePathKey, OriginalCodePath)
    }

    private fun initOnlineSource(context: Context) {
        mIsOK = false
        Observable.create(Observable.OnSubscribe<String> { subscriber ->
            //将配置文件中的JS文件解压到本地目录中
            if (initOriginalSource(context)) {
                //检测更新
                checkUpgrade(context)
            }
            // This emits whether or not the setup steps succeeded, so mIsOK becomes true even when
            // initOriginalSource returned false.
            subscriber.onNext("")
        }).subscribeOn(
                Schedulers.io()
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe({
            mIsOK = true
        })
    }

    private fun initOriginalSource(context: Context): Boolean {
        // When WeexBundleUtils is already initialized, no steps run and this stays true, so
        // checkUpgrade still runs.
        var codeValid = true
        if (!WeexBundleUtils.isInitialized()) {
            //1.设置assets中的bundle路径
            WeexBundleUtils.setAssetsPath(OriginalCodePath)

            //2.解压原始bundle到手机存储中
            val pathStr = WeexBundleUtils.unzipOriginalBundle(context)

            //3.检测是否有历史版本，如果有则删除
            codeValid = if (pathStr != null && File(pathStr).deleteRecursively()) {
                //从网络获取pathlist地址：
                val pagePaths = WeexPagePaths.getInstance()
                val responseStr = HttpUtils.get(pagePaths.configUrl)
                val weexConfigBean = WeexBundleUtils.parseConfig(responseStr)
                // If the config does not parse, this returns false, which skips checkUpgrade.
                if (weexConfigBean != null) {
                    WeexBundleUtils.updateFull(context, weexConfigBean)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        return codeValid
    }

    private fun checkUpgrade(context: Context) {
        //从网络获取pathlist地址：
        val pagePaths = WeexPagePaths.getInstance()
        val responseStr = HttpUtils.get(pagePaths.configUrl)
        val weexConfigBean = WeexBundleUtils.parseConfig(responseStr)
        if (weexConfigBean != null) {
            val currentVersion = WeexBundleUtils.getLocalVersion()
            //判断是否需要更新 网络传递过来的是一个字符串版本号，本地的是一个Float值
            val newVersion = BigDecimal.valueOf(weexConfigBean.version.toDouble())
            // Building from the string form keeps the printed decimal rather than the exact binary
            // value of the number.
            val localVer = BigDecimal(currentVersion.toString())
            val minDis = BigDecimal.valueOf(0.1)
            val cha = newVersion.subtract(localVer)
            if (cha.compareTo(minDis) > 0) {//跨积分大于0.1，解压
                WeexBundleUtils.updateFull(context, weexConfigBean)
            } else if (cha == minDis) {
                //跨积分等于0.1，补丁包
                WeexBundleUtils.updatePatch(context, weexConfigBean)
            }
        }
    }

}
