/*
 * Stores a skin attribute's name and its resource reference id, name and type, for subclasses to
 * use when applying it to a view.
 */
package unnamed

import android.view.View

abstract class SkinAttribute {

    var attrName: String? = null

    var attrValueRefId = 0

    var attrValueRefName: String? = null

    var attrValueTypeName: String? = null


    protected val RES_TYPE_NAME_COLOR = "color"

    protected val RES_TYPE_NAME_DRAWABLE = "drawable"

    /*
    * 将该皮肤属性应用到传入的View上
    * 子类根据属性类型做出不同的操作
    * */
    abstract fun apply(view: View?)
}
