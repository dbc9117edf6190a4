/*
 * Renders a non-negative integer as a row of digit images, with a comma image between each group
 * of three, laid out left to right. Construction inflates the digitalnum layout into the view.
 * Each setNum call clears all children, including that inflated layout, and rebuilds the row from
 * numRes.
 */
package org.fenrivex.eyeicon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.fenrivex.eyeicon.R;

public class DigitalNum extends LinearLayout
{
  public Context mcontext;
    // 下标 0-9 为数字，10 为逗号，11 为数字底图
    int[] numRes = new int[]{
            R.drawable.num0,
            R.drawable.num1,
            R.drawable.num2,
            R.drawable.num3,
            R.drawable.num4,
            R.drawable.num5,
            R.drawable.num6,
            R.drawable.num7,
            R.drawable.num8,
            R.drawable.num9,
            R.drawable.comma1,
            R.drawable.num8_b,
    };
  public DigitalNum(Context context)
  {
    this(context, null);
  }
  public DigitalNum(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    mcontext = context;
    init();
  }
  public DigitalNum(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mcontext = context;
    init();
  }
  public void init()
  {
    LayoutInflater inflater = LayoutInflater.from(mcontext);

    inflater.inflate(R.layout.digitalnum, this, true);
  }
  String numValue;
  /**
   * Digits are collected least significant first into list, then added as views in reverse order.
   * For example, 1234567 gives 7,6,5,10,4,3,2,10,1, which is shown as 1,234,567.
   */
  public void setNum(int n)
  {
    removeAllViews();
    List<Integer> list=new ArrayList<Integer>();
    int num=n;
    int i=0;
    if(num!=0){
	   // 从低位到高位取数字，每三位插入一个逗号（下标 10）
	   while (num != 0)
	   {
	     list.add(num % 10);
	     num /= 10;
	     i++;
	     // The num != 0 check stops a leading comma when the digit count is a multiple of three,
	     // so 123456 yields 123,456 rather than ,123,456.
	     if (i == 3 && num!=0)
	     {
	       list.add(10);
	       i = 0;
	     }
	   }
    }else{
    	 // The loop would add nothing for zero, so a single 0 digit is pushed so that 0 is shown.
    	 list.add(0);
    }
    // One LayoutParams instance is shared by every image, giving each a 10 px margin on both
    // sides.
    LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;
    params.leftMargin = 10;
    params.rightMargin = 10;
    for (int t = list.size()-1; t >=0; t--) 
    {
      ImageView temp = new ImageView(mcontext);
      // Digits are drawn over the num8_b backdrop, while the comma (index 10) gets no backdrop.
      if (list.get(t) < 10)
      {
        temp.setBackgroundResource(R.drawable.num8_b);
        temp.setImageResource(numRes[list.get(t)]);
      } else
      {
        temp.setImageResource(numRes[list.get(t)]);
      }
      temp.setLayoutParams(params);
      addView(temp);
    }
  }
}
