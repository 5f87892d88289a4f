package com.seltaren.android.data.repository

import com.seltaren.android.data.remote.SeltarenApi
import com.seltaren.android.data.remote.apiCall
import com.seltaren.android.domain.model.LanguageCatalog
import com.seltaren.android.domain.model.LanguageOption
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 서버 지원 언어 목록을 로드한다.
 * 실패하면 내장 카탈로그로 대체한다.
 */
class LanguageRepository(
    private val api: SeltarenApi,
) {
    private val mutex = Mutex()
    private var cache: List<LanguageOption>? = null

    /** 서버에서 언어 목록을 가져온다. 실패 시 내장 카탈로그를 쓴다. 결과는 캐시된다. */
    suspend fun load(force: Boolean = false): List<LanguageOption> = mutex.withLock {
        // Under the mutex, concurrent callers wait for one fetch instead of each calling the
        // server; force bypasses the cache.
        if (!force) cache?.let { return@withLock it }
        // Blank codes are dropped, a blank name falls back to the code, and an empty list counts
        // as a failure.
        val remote = apiCall { api.supportLanguages() }
            .getOrNull()
            ?.filter { it.lang.isNotBlank() }
            ?.map { LanguageOption(it.name.ifBlank { it.lang }, it.lang) }
            ?.takeIf { it.isNotEmpty() }
        val result = remote ?: LanguageCatalog.builtIn
        // The built-in fallback is cached too, so only a forced load retries the server.
        cache = result
        result
    }

    /** 캐시된 목록 또는 내장 카탈로그. */
    fun cachedOrBuiltIn(): List<LanguageOption> = cache ?: LanguageCatalog.builtIn
}
