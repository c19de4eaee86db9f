/*
 * Adds no members of its own beyond the injected SharedStorage.
 */
package com.privaria.golfer.ui.faq

import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.utils.SharedStorage

class FAQViewModel(private val sharedStorage: SharedStorage) : BaseViewModel()
