/*
 * Builds the app's object graph once from a context: local stores, the network API, repositories,
 * an optional cloud subtitle pipeline and the update machinery, all created eagerly in declaration
 * order. Session state and API language reach the API client as lambdas, not snapshot values. A
 * supervisor-backed scope runs background work: loading the session and mirroring the app language
 * into the session store at construction, then a session refresh and settings sync once bootstrap
 * is called. openVideo only builds an intent; the caller must start it.
 */
package com.seltaren.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.seltaren.android.data.billing.BillingManager
import com.seltaren.android.data.cloud.AliyunAsrProvider
import com.seltaren.android.data.cloud.AliyunMtProvider
import com.seltaren.android.data.cloud.AsrVendor
import com.seltaren.android.data.cloud.AudioExtractor
import com.seltaren.android.data.cloud.CloudConfig
import com.seltaren.android.data.cloud.CloudPipeline
import com.seltaren.android.data.cloud.CosUploader
import com.seltaren.android.data.cloud.HunyuanMtProvider
import com.seltaren.android.data.cloud.MtVendor
import com.seltaren.android.data.cloud.ReadingService
import com.seltaren.android.data.cloud.TencentAsrProvider
import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.local.SettingsStore
import com.seltaren.android.data.local.SubtitleStore
import com.seltaren.android.data.local.UpdateStore
import com.seltaren.android.data.local.VideoLibraryStore
import com.seltaren.android.data.remote.ApiClient
import com.seltaren.android.data.remote.SeltarenApi
import com.seltaren.android.data.remote.UpdateChecker
import com.seltaren.android.data.repository.AuthRepository
import com.seltaren.android.data.repository.LanguageRepository
import com.seltaren.android.data.repository.SettingsRepository
import com.seltaren.android.data.repository.UpdateRepository
import com.seltaren.android.data.repository.VideoRepository
import com.seltaren.android.data.repository.YouTubeRepository
import com.seltaren.android.data.update.ApkDownloader
import com.seltaren.android.domain.pipeline.DemoSubtitleEngine
import com.seltaren.android.domain.pipeline.QuotaGate
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    /**
     * Keeping the application context rather than the one passed in avoids holding an activity
     * alive for the container's lifetime.
     */
    private val appContext = context.applicationContext
    /**
     * With SupervisorJob, one failed child coroutine does not cancel its siblings; since no
     * dispatcher is given, launches here run on Dispatchers.Default.
     */
    val applicationScope = CoroutineScope(SupervisorJob())
    val sessionStore = SessionStore(appContext, applicationScope) { "en" }
    val settingsStore = SettingsStore(appContext)
    /**
     * The lambdas let the client read the session and language at the moment it invokes them
     * instead of fixing them at construction.
     */
    private val api: SeltarenApi = ApiClient.create(
        { sessionStore.current() },
        { sessionStore.currentApiLanguage() },
        BuildConfig.DEBUG
    )
    val videoLibraryStore = VideoLibraryStore(appContext.filesDir)
    val subtitleStore = SubtitleStore(appContext.filesDir)

    val authRepository = AuthRepository(api, sessionStore)
    val languageRepository = LanguageRepository(api)
    val settingsRepository = SettingsRepository(settingsStore, sessionStore, api)
    val quotaGate = QuotaGate()
    val billingManager = BillingManager(appContext)

    /**
     * Used for every cloud provider and the uploader: 15 s connect and 60 s read and write,
     * separate from the update client's 10 s connect and 15 s read.
     */
    private val cloudHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Null when CloudConfig reports the pipeline unconfigured; both video repositories then
     * receive null and must work without it.
     */
    val cloudPipeline: CloudPipeline? = if (CloudConfig.isPipelineConfigured()) {
        CloudPipeline(
            appContext = appContext,
            audioExtractor = AudioExtractor(appContext),
            cosUploader = CosUploader(
                httpClient = cloudHttpClient,
                secretId = CloudConfig.tencentSecretId,
                secretKey = CloudConfig.tencentSecretKey,
                bucket = CloudConfig.tencentCosBucket,
                region = CloudConfig.tencentCosRegion
            ),
            asrProvider = when (CloudConfig.asrVendor) {
                AsrVendor.ALIYUN -> AliyunAsrProvider(
                    cloudHttpClient,
                    ApiClient.json,
                    CloudConfig.aliyunDashScopeKey,
                    baseUrl = CloudConfig.aliyunDashScopeBaseUrl
                )
                // The same Tencent secret pair as the uploader, but the region is fixed to
                // "ap-guangzhou" rather than taken from tencentCosRegion.
                AsrVendor.TENCENT -> TencentAsrProvider(
                    client = cloudHttpClient,
                    json = ApiClient.json,
                    secretId = CloudConfig.tencentSecretId,
                    secretKey = CloudConfig.tencentSecretKey,
                    region = "ap-guangzhou"
                )
            },
            translationProvider = when (CloudConfig.mtVendor) {
                MtVendor.ALIYUN -> AliyunMtProvider(
                    cloudHttpClient,
                    ApiClient.json,
                    CloudConfig.aliyunMtAccessKeyId,
                    CloudConfig.aliyunMtAccessKeySecret
                )
                MtVendor.HUNYUAN -> HunyuanMtProvider(
                    cloudHttpClient,
                    ApiClient.json,
                    CloudConfig.hunyuanApiKey
                )
            },
            readingService = ReadingService(
                cloudHttpClient,
                ApiClient.json,
                CloudConfig.readingApiBase
            ),
            cacheDir = File(appContext.cacheDir, "pipeline")
        )
    } else null

    /**
     * Each repository gets its own DemoSubtitleEngine instance while sharing the library, subtitle
     * store, session store and pipeline.
     */
    val videoRepository = VideoRepository(
        context = appContext,
        library = videoLibraryStore,
        subtitleStore = subtitleStore,
        sessionStore = sessionStore,
        settingsStore = settingsStore,
        engine = DemoSubtitleEngine(),
        cloudPipeline = cloudPipeline,
        authRepository = authRepository,
        quotaGate = quotaGate
    )

    val youTubeRepository = YouTubeRepository(
        api = api,
        library = videoLibraryStore,
        subtitleStore = subtitleStore,
        sessionStore = sessionStore,
        demoEngine = DemoSubtitleEngine(),
        cloudPipeline = cloudPipeline
    )

    private val updateHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    val updateRepository = UpdateRepository(
        UpdateChecker(updateHttpClient, ApiClient.json),
        UpdateStore(appContext)
    )
    val apkDownloader = ApkDownloader(appContext, updateHttpClient)

    /**
     * Being last in the class, this runs after every property above is set. Its two launches run
     * concurrently, with no ordering between loading the session and the first language save.
     */
    init {
        applicationScope.launch {
            sessionStore.load()
        }
        // Keep the API language in sync with the chosen app language.
        applicationScope.launch {
            // A blank app language falls back to "en": "" saves "en", while "fr" saves "fr"
            // unchanged.
            settingsStore.settings.collect { settings ->
                sessionStore.saveApiLanguage(settings.appLanguage.ifBlank { "en" })
            }
        }
    }

    /**
     * Loads the session again on its own rather than waiting for the init load. A logged-out
     * session stops here. Refresh runs before settings sync, so if refreshSession throws,
     * syncFromServer is skipped.
     */
    fun bootstrap() {
        applicationScope.launch {
            val session = sessionStore.load()
            if (!session.isLoggedIn) return@launch
            authRepository.refreshSession()
            settingsRepository.syncFromServer()
        }
    }

    fun openVideo(uri: String): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(uri), "video/*")
            // Gives the receiving app temporary read access to a content URI it could not
            // otherwise open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
}
