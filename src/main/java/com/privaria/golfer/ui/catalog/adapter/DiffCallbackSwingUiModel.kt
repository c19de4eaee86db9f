/*
 * Lets DiffUtil compare two SwingUiModel lists: rows pair up by id, then a paired row counts as
 * changed unless data-class equality holds.
 */
package com.privaria.golfer.ui.catalog.adapter

import androidx.recyclerview.widget.DiffUtil

class DiffCallbackSwingUiModel(var oldList: List<SwingUiModel>, var newList: List<SwingUiModel>) :
    DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].id == oldList[oldItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Equality covers every constructor property, so flipping isOpen alone also triggers a
        // rebind.
        return newList[newItemPosition] == oldList[oldItemPosition]
    }
}
