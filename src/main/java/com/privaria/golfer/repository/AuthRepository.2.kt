package com.privaria.golfer.repository

/**
 * Shared fallback error text; changing it changes the message everywhere it is used.
 */
const val defaultError = "Oops, something went wrong, please try again later"
