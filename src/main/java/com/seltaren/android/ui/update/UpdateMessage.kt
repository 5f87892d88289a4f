package com.seltaren.android.ui.update

/** アップデートチェックの短い結果メッセージ。 */
enum class UpdateMessage { UP_TO_DATE, FAILED }
