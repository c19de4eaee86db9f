/*
 * Gson-mapped user record holding club, flight, swing counts and an account string.
 */
package com.privaria.golfer.data.models.firebase

import com.google.gson.annotations.SerializedName

class UserModel(
    var club: Int,
    var flight: Int,
    @SerializedName("model_swing_count ") var modelSwingCount: Int,
    @SerializedName("total_swing_count  ") var totalSwingCount: Int,
    var account: String
)
