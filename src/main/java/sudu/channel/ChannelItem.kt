package sudu.channel

import com.google.gson.annotations.SerializedName

/**
 * One channel of a ChannelModel list: its id, title and the page it opens. Gson leaves absent
 * keys null.
 */
data class ChannelItem(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("url") val url: String?
)
