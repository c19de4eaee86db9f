/*
 * Sealed root of the errors that view models post and fragments show as toasts.
 */
package com.privaria.golfer.base

sealed class BaseError
