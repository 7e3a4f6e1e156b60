package com.melretra.haccpth;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

// 통신 중 표시하는 투명 배경 진행 다이얼로그
public class TransDialog extends Dialog {

    public TransDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(new ProgressBar(context));
    }
}
