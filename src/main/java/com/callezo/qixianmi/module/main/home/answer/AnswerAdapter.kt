/*
 * Shows a numbered list of four-option questions and records the user's pick for each one in
 * answers, kept in step with items by index. Binding fills in the question and option texts,
 * colours each option through setCheck against the stored pick, and attaches click listeners. Each
 * listener writes its letter into answers and then rebinds every row, so a new pick replaces the
 * old highlight. Questions never tapped keep an empty string.
 */
package com.callezo.qixianmi.module.main.home.answer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Question

class AnswerAdapter(private val ctx: Context, private val items: List<Question>) : RecyclerView.Adapter<AnswerAdapter.ViewHolder>() {
    /**
     * Holds the chosen letter for each question at the same index as items, and is public so the
     * hosting screen can read the picks. It gets exactly items.size entries at construction, so
     * indexing by position assumes the items list keeps that length.
     */
    val answers: MutableList<String> = arrayListOf()

    init {
        // one empty answer slot per question
        items.forEach {
            answers.add("")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The label is 1-based: position 0 shows 第1题.
        holder.tvNo.text = buildString {
            append("第")
            append(position + 1)
            append("题")
        }
        holder.tvQuestion.text = items[position].title

        holder.tvA.text = items[position].answerA
        setCheck(holder.tvA, position, "A")
        holder.tvA.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // This overwrites any earlier pick, so a question holds at most one letter.
                // notifyDataSetChanged rebinds all rows, which lets setCheck turn the previously
                // chosen option back to grey.
                answers[position] = "A"
                notifyDataSetChanged()
            }
        })

        holder.tvB.text = items[position].answerB
        setCheck(holder.tvB, position, "B")
        holder.tvB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                answers[position] = "B"
                notifyDataSetChanged()
            }
        })

        holder.tvC.text = items[position].answerC
        setCheck(holder.tvC, position, "C")
        holder.tvC.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                answers[position] = "C"
                notifyDataSetChanged()
            }
        })

        holder.tvD.text = items[position].answerD
        setCheck(holder.tvD, position, "D")
        holder.tvD.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                answers[position] = "D"
                notifyDataSetChanged()
            }
        })
    }

    /**
     * A matching letter gets a green background with btn_green text; anything else gets a grey
     * background with black text. Both branches set both properties because a recycled row still
     * carries the previous row's styling.
     */
    private fun setCheck(target: TextView, position: Int, which: String) {
        if (answers[position] == which) {
            target.setBackgroundResource(R.drawable.radius_green_light_solid_five_shape)
            target.setTextColor(ctx.resources.getColor(R.color.btn_green))
        } else {
            target.setBackgroundResource(R.drawable.radius_grey_light_solid_five_shape)
            target.setTextColor(ctx.resources.getColor(R.color.black))
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null asserts make a layout that lacks any of these ids fail when the holder is
         * created, not later at bind time.
         */
        val tvNo: TextView = view.findViewById<TextView>(R.id.tvNo)!!
        val tvQuestion: TextView = view.findViewById<TextView>(R.id.tvQuestion)!!
        val tvA: TextView = view.findViewById<TextView>(R.id.tvA)!!
        val tvB: TextView = view.findViewById<TextView>(R.id.tvB)!!
        val tvC: TextView = view.findViewById<TextView>(R.id.tvC)!!
        val tvD: TextView = view.findViewById<TextView>(R.id.tvD)!!
    }
}
