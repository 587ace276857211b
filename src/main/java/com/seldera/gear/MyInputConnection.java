/*
 * Feeds text from the input method into GameLoop's shared keyboard string. Each commit appends the
 * text and records it as the last commit, which GearActivity checks to skip that character
 * arriving again as a key event. Each delete request removes exactly one character, whatever
 * lengths are asked for.
 */
package com.seldera.gear;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class MyInputConnection extends BaseInputConnection
{
   private SpannableStringBuilder _editable;

   public MyInputConnection (View targetView, boolean fullEditor)
   {
      super (targetView, fullEditor);
   }

   @Override public Editable getEditable()
   {
      if (_editable == null)
         _editable = (SpannableStringBuilder) Editable.Factory.getInstance ().newEditable ("Placeholder");
      return _editable;
   }

   @Override public boolean commitText (CharSequence text, int newCursorPosition)
   {
      getEditable ().append (text);
      GameLoop.s_strTextOSK += text.toString ();
      GameLoop.s_strLastUnicode = text.toString ();
      return true;
   }

   // Intercept backspace
   @Override public boolean deleteSurroundingText (int leftLength, int rightLength)
   {
      Selection.setSelection (getEditable (), 0);
      int l = GameLoop.s_strTextOSK.length ();
      // Example: "abc" becomes "ab"; an empty string stays empty.
      if (l > 0)
         GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring (0, l - 1);
      return true;
   }
}
