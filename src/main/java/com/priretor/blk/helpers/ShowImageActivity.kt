/*
 * A full-screen image viewer. startActivity passes the image name as an extra, and onCreate reads
 * it back to choose between loading over the network and using a drawable resource.
 */
package com.priretor.blk.helpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.priretor.blk.R
import com.priretor.blk.base.BaseActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_show_image.*

/**
 * Shows one picture full screen: a png name from the server's picture folder, any other name a
 * drawable of that name.
 */
class ShowImageActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context, image: String) {
            val intent = Intent(context, ShowImageActivity::class.java)
            intent.putExtra(Constants.Bundle.IMAGE_SOURCE, image)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        val image = intent.getStringExtra(Constants.Bundle.IMAGE_SOURCE)
        // This is a substring match. "avatar.png" loads Constants.General.PROFILE_IMAGE_PATH +
        // "avatar.png" through Picasso, while a name such as "v4" has no "png" in it and is looked
        // up as a drawable instead.
        if (!TextUtils.isEmpty(image) && image!!.contains("png")) {
            Picasso.get().load(Constants.General.PROFILE_IMAGE_PATH + image).into(imgShow)
        } else {
            imgShow.setImageResource(resources.getIdentifier(image, "drawable", packageName))
        }
    }
}
