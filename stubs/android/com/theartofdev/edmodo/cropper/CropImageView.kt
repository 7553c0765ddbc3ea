// Stand-in for the edmodo image cropper's view (not served here): only its crop shape.
package com.theartofdev.edmodo.cropper

class CropImageView {
    /**
     * Only RECTANGLE here; the library also offers OVAL.
     */
    enum class CropShape { RECTANGLE }
}
