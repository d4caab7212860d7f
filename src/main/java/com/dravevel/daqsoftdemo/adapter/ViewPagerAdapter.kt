/*
 * Supplies ViewPager2 with one page per drawable id in datas, each page inflated from item_pager.
 * Pages are RecyclerView holders, so a view can be reused, and bindData sets the image again for
 * its new position.
 */
package com.dravevel.daqsoftdemo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dravevel.daqsoftdemo.R

import java.util.ArrayList

class ViewPagerAdapter(var context: Context, var datas: ArrayList<Int>) :
    RecyclerView.Adapter<ViewPagerAdapter.PageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_pager, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bindData(position)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    /**
     * Declared inner so bindData can read the adapter's datas; the position must lie between 0 and
     * datas.size - 1.
     */
    inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.iv_bg)

        fun bindData(position: Int) {
            image.setImageResource(datas[position])
        }
    }
}
