/*
 * Raises superscript text by adding an offset derived from the paint's ascent to the baseline
 * shift, and applies the same change when measuring so that layout and drawing agree.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class TopAlignSuperscriptSpan extends SuperscriptSpan{
	protected float shiftPercentage = 0;
	protected int fontScale = 2;

	TopAlignSuperscriptSpan(){
	}

	TopAlignSuperscriptSpan(float shiftPercentage){
		// Values outside the open range 0 to 1 are ignored, which leaves the shift percentage at
		// 0.
		if (shiftPercentage > 0 && shiftPercentage < 1){
			this.shiftPercentage = shiftPercentage;
		}	 
	}

	@Override
	public void updateDrawState(TextPaint tp)  {
		float ascent = tp.ascent();
		tp.baselineShift += (ascent -ascent *shiftPercentage-(1 -shiftPercentage*1 ));
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		updateDrawState(tp);
	}    
}
