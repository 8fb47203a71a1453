/*
 * Gson-mapped channel payload with a preference key and item list, both nullable.
 */
package sudu.channel

import com.google.gson.annotations.SerializedName

data class ChannelModel(
    @SerializedName("preference_key") val preferenceKey: String?,
    @SerializedName("list") val list: List<ChannelItem>?
)
