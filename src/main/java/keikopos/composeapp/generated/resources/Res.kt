/*
 * Resolves drawable names to Compose DrawableResource objects. Each one points at a PNG under the
 * composeResources drawable folder. The extension properties on Res.drawable each pass a fixed
 * name to drawable(), which builds the resource on first use and caches it in a process-wide map.
 * Repeated reads of a property, such as Res.drawable.ic_home, therefore return the same object.
 * The resource id is "drawable:" followed by the name.
 */
package keikopos.composeapp.generated.resources

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Hand-written stand-in for the accessors the Compose resources Gradle plugin would generate. Each
 * drawable is a PNG under composeResources/keikopos.composeapp.generated.resources/drawable/.
 */
object Res {
    /**
     * An empty object that only serves as the receiver for the extension properties below, so call
     * sites can write Res.drawable.close.
     */
    object drawable
}

/**
 * Cache keyed by the bare name, for example "ic_home". Kotlin's getOrPut on a ConcurrentMap may
 * build a value twice under a race, but putIfAbsent keeps the first one, so every caller shares
 * one instance.
 */
private val drawables = ConcurrentHashMap<String, DrawableResource>()

/**
 * The DrawableResource and ResourceItem constructors are marked InternalResourceApi, so this
 * opt-in is needed to call them.
 */
@OptIn(InternalResourceApi::class)
private fun drawable(name: String): DrawableResource = drawables.getOrPut(name) {
    // For name "ic_home" this gives id "drawable:ic_home" and path ".../drawable/ic_home.png". The
    // empty qualifier set makes the item apply to every locale, theme and density. The -1 offset
    // and size make the library read the whole file.
    DrawableResource(
        "drawable:$name",
        setOf(ResourceItem(emptySet(), "composeResources/keikopos.composeapp.generated.resources/drawable/$name.png", -1, -1)),
    )
}

/**
 * Each property name is the file name without ".png". A property with no matching file in the
 * resources fails only when the image is loaded, not here.
 */
val Res.drawable.close: DrawableResource get() = drawable("close")
val Res.drawable.ic_branch: DrawableResource get() = drawable("ic_branch")
val Res.drawable.ic_byop: DrawableResource get() = drawable("ic_byop")
val Res.drawable.ic_credit_card: DrawableResource get() = drawable("ic_credit_card")
val Res.drawable.ic_customer: DrawableResource get() = drawable("ic_customer")
val Res.drawable.ic_dashboard: DrawableResource get() = drawable("ic_dashboard")
val Res.drawable.ic_done: DrawableResource get() = drawable("ic_done")
val Res.drawable.ic_exclamation: DrawableResource get() = drawable("ic_exclamation")
val Res.drawable.ic_favorite: DrawableResource get() = drawable("ic_favorite")
val Res.drawable.ic_folder: DrawableResource get() = drawable("ic_folder")
val Res.drawable.ic_group: DrawableResource get() = drawable("ic_group")
val Res.drawable.ic_guard: DrawableResource get() = drawable("ic_guard")
val Res.drawable.ic_history: DrawableResource get() = drawable("ic_history")
val Res.drawable.ic_home: DrawableResource get() = drawable("ic_home")
val Res.drawable.ic_hutang: DrawableResource get() = drawable("ic_hutang")
val Res.drawable.ic_jenis: DrawableResource get() = drawable("ic_jenis")
val Res.drawable.ic_list: DrawableResource get() = drawable("ic_list")
val Res.drawable.ic_love: DrawableResource get() = drawable("ic_love")
val Res.drawable.ic_mail: DrawableResource get() = drawable("ic_mail")
val Res.drawable.ic_money: DrawableResource get() = drawable("ic_money")
val Res.drawable.ic_opname: DrawableResource get() = drawable("ic_opname")
val Res.drawable.ic_piutang: DrawableResource get() = drawable("ic_piutang")
val Res.drawable.ic_product: DrawableResource get() = drawable("ic_product")
val Res.drawable.ic_purchase: DrawableResource get() = drawable("ic_purchase")
val Res.drawable.ic_report: DrawableResource get() = drawable("ic_report")
val Res.drawable.ic_return: DrawableResource get() = drawable("ic_return")
/**
 * The trailing underscore is part of the name, so this loads ic_return_.png, a different file from
 * ic_return.png above.
 */
val Res.drawable.ic_return_: DrawableResource get() = drawable("ic_return_")
val Res.drawable.ic_return_purchase: DrawableResource get() = drawable("ic_return_purchase")
val Res.drawable.ic_return_sales: DrawableResource get() = drawable("ic_return_sales")
val Res.drawable.ic_sales: DrawableResource get() = drawable("ic_sales")
val Res.drawable.ic_setup: DrawableResource get() = drawable("ic_setup")
val Res.drawable.ic_shop: DrawableResource get() = drawable("ic_shop")
val Res.drawable.ic_stok: DrawableResource get() = drawable("ic_stok")
val Res.drawable.ic_supplier: DrawableResource get() = drawable("ic_supplier")
val Res.drawable.ic_tools: DrawableResource get() = drawable("ic_tools")
val Res.drawable.ic_transfer: DrawableResource get() = drawable("ic_transfer")
val Res.drawable.ic_user: DrawableResource get() = drawable("ic_user")
val Res.drawable.ic_wallet: DrawableResource get() = drawable("ic_wallet")
/**
 * The names without the ic_ prefix follow the same rule: the name is used in the path exactly as
 * written.
 */
val Res.drawable.print: DrawableResource get() = drawable("print")
val Res.drawable.save_alt: DrawableResource get() = drawable("save_alt")
val Res.drawable.zoom_in: DrawableResource get() = drawable("zoom_in")
val Res.drawable.zoom_out: DrawableResource get() = drawable("zoom_out")
