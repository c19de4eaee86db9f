/*
 * Loads the user's swing models for the clutch-mode setup screen and exposes them as display items
 * through two LiveData streams. fetchSwingCatalog shows loading and registers this view model with
 * the repository. On success, updateSwingCatalog stores the raw models and their mapped display
 * items, then publishes them. getSelectedModels turns chosen names back into stored models.
 */
package com.privaria.golfer.ui.games

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privaria.golfer.base.BaseViewModel
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.data.models.firebase.ModelsModel
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.repository.RemoteConfig
import com.privaria.golfer.utils.SharedStorage

class ClutchModeSetupViewModel(
    var dataRepository: DataRepository,
    var sharedStorage: SharedStorage,
    var remoteConfig: RemoteConfig
) : BaseViewModel() {

    private val _swingsCatalogLiveData = MutableLiveData<List<MiniGameModelViewModel>>()
    val swingsCatalogLiveData: LiveData<List<MiniGameModelViewModel>>
        get() = _swingsCatalogLiveData

    private val _initialFetchOfSwingData = MutableLiveData<List<MiniGameModelViewModel>>()
    val initialFetchOfSwingData: LiveData<List<MiniGameModelViewModel>>
        get() = _initialFetchOfSwingData

    private var fullSwingList: ArrayList<MiniGameModelViewModel> = ArrayList()
    private var fullModelsList: List<ModelsModel> = arrayListOf()

    private var positionMap = HashMap<String, Int>()
    /**
     * Read once at construction; isAbleToStartTraining compares against this snapshot.
     */
    private val requiredSwingCount = remoteConfig.requiredSwingCount

    /**
     * Maps each club name to its index in the combined wood, hybrid, iron and wedge lists; a name
     * listed twice keeps its later index.
     */
    init {
        val clubs = arrayListOf<String>()
        clubs.addAll(remoteConfig.getRemoteListString(RemoteConfig.Values.WOOD_LIST))
        clubs.addAll(remoteConfig.getRemoteListString(RemoteConfig.Values.HYBRID_LIST))
        clubs.addAll(remoteConfig.getRemoteListString(RemoteConfig.Values.IRON_LIST))
        clubs.addAll(remoteConfig.getRemoteListString(RemoteConfig.Values.WEDGE_LIST))
        clubs.forEachIndexed { i, s ->
            positionMap[s] = i
        }
    }

    fun fetchSwingCatalog() {
        _showLoading.postValue(true)
        dataRepository.attachUserSwingsDataListener(this)
    }

    fun updateSwingCatalog(modelsList: List<ModelsModel>, success: Boolean) {
        // Loading is cleared even on failure; a failed update keeps the previous lists and values.
        _showLoading.postValue(false)

        if (success) {
            fullModelsList = modelsList
            fullSwingList = modelsList?.map {
                MiniGameModelViewModel.fromFbModel(it)
            }?.toCollection(ArrayList()) ?: arrayListOf()
            // Set with value rather than postValue, so this must run on the main thread.
            _initialFetchOfSwingData.value = fullSwingList
            _swingsCatalogLiveData.value = fullSwingList
        }
    }

    fun getSelectedModels(modelName: ArrayList<String>): List<ModelsModel> {
        // Keeps fullModelsList order, not the order of the given names, and skips names with no
        // stored model.
        return fullModelsList.filter { modelName.contains(it.name) }
    }

    fun isAbleToStartTraining(trainModel: TrainingUiModel) =
        trainModel.goalSwingCount >= requiredSwingCount

}
