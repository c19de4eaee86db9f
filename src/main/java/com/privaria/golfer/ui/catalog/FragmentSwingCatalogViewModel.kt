/*
 * Loads the user's swing models from the repository, maps them to UI models sorted newest first
 * and publishes them through two LiveData streams. fullSwingList keeps the unfiltered list, and
 * swingsCatalogLiveData holds the list on screen. Filtering, expanding, renaming and deleting each
 * publish a new list of copied items. fetchSwingCatalog starts the load, and the catalog fills
 * only when updateSwingCatalog is called with a successful result. Shared storage gets the set of
 * displayed names after each load and each rename.
 */
package com.privaria.golfer.ui.catalog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privaria.golfer.R
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.repository.RemoteConfig.Values
import com.privaria.golfer.ui.catalog.adapter.SwingUiModel
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FragmentSwingCatalogViewModel(
    var dataRepository: DataRepository,
    var sharedStorage: SharedStorage,
    var remoteConfig: RemoteConfig,
) :
    BaseViewModel() {

    private val _swingsCatalogLiveData = MutableLiveData<List<SwingUiModel>>()
    val swingsCatalogLiveData: LiveData<List<SwingUiModel>> = _swingsCatalogLiveData

    private val _initialFetchOfSwingData: MutableLiveData<List<SwingUiModel>> = MutableLiveData()
    val initialFetchOfSwingData: LiveData<List<SwingUiModel>> = _initialFetchOfSwingData

    /**
     * Unfiltered source that filterSelected reads; renames and deletes also write to it so later
     * filters reflect them.
     */
    private var fullSwingList = ArrayList<SwingUiModel>()
    /**
     * Raw models from the last successful update, searched by getTrainingDetails.
     */
    private var fullModelsList: List<ModelsModel>? = ArrayList()

    // swing name -> index in the combined wood, hybrid, iron and wedge lists
    private val positionMap = HashMap<String, Int>()
    /**
     * Read once when the view model is built, so later remote config changes do not affect
     * isAbleToStartTraining.
     */
    private val requiredSwingCount: Int = remoteConfig.requiredSwingCount

    /**
     * Indexes run across the four lists in order; with two woods and one hybrid, that hybrid gets
     * index 2. A name repeated across lists keeps its last index.
     */
    init {
        val listToShowAndCategory = ArrayList<String>()

        listToShowAndCategory.addAll(remoteConfig.getRemoteListString(Values.WOOD_LIST))
        listToShowAndCategory.addAll(remoteConfig.getRemoteListString(Values.HYBRID_LIST))
        listToShowAndCategory.addAll(remoteConfig.getRemoteListString(Values.IRON_LIST))
        listToShowAndCategory.addAll(remoteConfig.getRemoteListString(Values.WEDGE_LIST))
        for (i in listToShowAndCategory.indices) {
            positionMap[listToShowAndCategory[i]] = i
        }
    }

    fun fetchSwingCatalog() {
        _showLoading.postValue(true)
        // Loading stays visible until updateSwingCatalog runs.
        dataRepository.attachUserSwingsDataListener(this)
    }

    fun updateSwingCatalog(modelsList: List<ModelsModel>, success: Boolean) {
        // Loading is hidden even on failure, and a failed update leaves both lists as they were.
        _showLoading.postValue(false)
        if (success) {
            fullModelsList = modelsList

            val swingUiModelList: List<SwingUiModel> = modelsList.map { it ->     //list of models
                SwingUiModel.fromFbModel(it)
            }.sortedByDescending { it.createdAt }
            fullSwingList = ArrayList(swingUiModelList)

            var finalList = fullSwingList

            // Only the displayed list is copied and flagged, so fullSwingList never carries
            // isFirst and the ALL filter shows no first flag.
            if (finalList.isNotEmpty()){
                finalList = ArrayList(finalList)
                finalList[0] = finalList[0].copy(isFirst = true)
            }

            // LiveData.value must be set on the main thread, so updateSwingCatalog has to be
            // called there.
            _initialFetchOfSwingData.value = fullSwingList
            _swingsCatalogLiveData.value = finalList

            // Stored as a set, so swings with the same displayed name count once.
            sharedStorage.swingSetNames = fullSwingList.map { it.displayedName }.toSet()
        }
    }

    /**
     * Toggles isOpen only on the item whose id matches and publishes a fresh list. It does nothing
     * before the first load.
     */
    fun onItemPicked(id: String) {
        _swingsCatalogLiveData.value?.let { currentList ->
            val newList = currentList.map { item ->
                val newItem = item.copy()
                val isTheClickedItem = newItem.id == id
                if (isTheClickedItem) {
                    newItem.isOpen = !newItem.isOpen
                }
                newItem
            }
            _swingsCatalogLiveData.value = newList
        }
    }

    /**
     * Each filter rebuilds from fullSwingList, so isOpen states and the isFirst flag of the shown
     * list are dropped.
     */
    fun filterSelected(value: FragmentSwingCatalog.FilterType) {
        _swingsCatalogLiveData.value = when (value) {
            FragmentSwingCatalog.FilterType.ALL -> fullSwingList
            FragmentSwingCatalog.FilterType.PROGRESS -> fullSwingList.filter { item ->
                item.statusEnum == Constants.Companion.SwingStatus.IN_PROGRESS
            }
            FragmentSwingCatalog.FilterType.READY -> fullSwingList.filter { item ->
                item.statusEnum == Constants.Companion.SwingStatus.COMPLETED
            }
        }
    }

    fun renameSwingAndUpdateList(swingId: String?, newName: String?) {
        // Null arguments make the call do nothing, with no repository call.
        if (swingId == null || newName == null) return
        viewModelScope.launch(Dispatchers.Main) {
            dataRepository.renameSwingModel(swingId, newName)
            _swingsCatalogLiveData.value?.let { currentList ->
                val updatedList = ArrayList<SwingUiModel>()

                val newNameList = mutableSetOf<String>()
                currentList.forEach { currentItem ->
                    val copyItem = currentItem.copy()
                    if (copyItem.id == swingId) {
                        copyItem.displayedName = newName
                        // Keeps the unfiltered list in step so a later filter shows the new name.
                        updateFullListWithNewName(currentItem, copyItem)
                    }
                    updatedList.add(copyItem)
                    newNameList.add(copyItem.displayedName)
                }
                _swingsCatalogLiveData.value = updatedList
                // The name set is rebuilt from the displayed list after the rename.
                sharedStorage.swingSetNames = newNameList
            }
        }
    }

    private fun updateFullListWithNewName(currentItem: SwingUiModel, copyItem: SwingUiModel) {
        // indexOf matches by equality. When the displayed copy differs, for example its isFirst is
        // true, the loop below falls back to matching by id.
        val position = fullSwingList.indexOf(currentItem)
        if (position >= 0) {
            fullSwingList[position] = copyItem
        } else {
            fullSwingList.forEachIndexed { index, item ->
                if (item.id == currentItem.id) {
                    fullSwingList[index] = copyItem
                    // Returns from the whole function after the first id match.
                    return
                }
            }
        }
    }

    fun deleteSwing(swingUiModel: SwingUiModel) {
        viewModelScope.launch(Dispatchers.Main) {
            val result = dataRepository.removeSwing(swingUiModel.id)
            // The toast shows whatever the result. Both lists lose the item only when result.data
            // is exactly true.
            _toastLiveData.value = R.string.delete_swing_toast

            if (result.data == true) {
                _swingsCatalogLiveData.value?.let { currentList ->
                    _swingsCatalogLiveData.value =
                        removeItemAndReturnList(currentList, swingUiModel.id)
                }
                fullSwingList = ArrayList(removeItemAndReturnList(fullSwingList, swingUiModel.id))
            }
        }
    }

    /**
     * Builds a new list of copies without any item that has the given id, so the input list is
     * left unchanged.
     */
    private fun removeItemAndReturnList(
        list: List<SwingUiModel>,
        swingModelId: String,
    ): List<SwingUiModel> {
        val newList = ArrayList<SwingUiModel>()
        list.forEach {
            val newItem = it.copy()
            if (newItem.id != swingModelId) {
                newList.add(newItem)
            }
        }
        return newList
    }

    fun getTrainingDetails(id: String): TrainingUiModel? {
        // Returns null when no model has that documentId.
        return fullModelsList?.firstOrNull { it.documentId == id }?.let {
            TrainingUiModel.fromFbModel(it)
        }
    }

    fun isAbleToStartTraining(trainModel: TrainingUiModel): Boolean {
        // With requiredSwingCount 10, a goal of 10 passes and 9 fails.
        return trainModel.goalSwingCount >= requiredSwingCount
    }
}
