/*
 * Four failure kinds a login state can hold in its error field.
 */
package com.seltaren.android.ui.login

enum class LoginError { INVALID_EMAIL, CODE_REQUIRED, NETWORK, SERVER }
