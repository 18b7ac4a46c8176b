/*
 * Shows one question row and, when the question is answered, the teacher's reply beneath it.
 * initView inflates qa_item_view and caches its text views, and setUI copies the Answer fields
 * into them, using mIsAnswered to show or hide the teacher block. Rows built in code get their
 * data from the constructor; rows from XML get it later through setAnswer, which must be called
 * after inflation.
 */
package com.zalravio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravio.R;
import com.zalravio.model.Answer;

public class QAItemView extends LinearLayout {

    private static final String TAG = QAItemView.class.getSimpleName();
    
    private Context mContext;
    
    private Answer mAnswer;
    
    /**
     * Decides alone whether the teacher block shows; setUI never checks whether the Answer holds
     * any reply text.
     */
    private boolean mIsAnswered = false;

    private View mStuView;
    private TextView mStuName;
    private TextView mStuTime;
    private TextView mStuQuestion;
    private TextView mStuBanji;

    private View mTeaView;
    private TextView mTeaName;
    private TextView mTeaTime;
    private TextView mTeaAnswer;

    public QAItemView(Context context) {
        super(context);
        mContext = context;
    }

    public QAItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public QAItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * The only constructor that inflates the layout and binds data at once.
     */
    public QAItemView(Context context, Answer data, boolean isAnswer) {
        super(context);
        mContext = context;
        mAnswer = data;
        mIsAnswered = isAnswer;
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        // Clearing first keeps a repeated initView from adding a second copy of the layout.
        removeAllViews();

        View view = LayoutInflater.from(mContext).inflate(R.layout.qa_item_view, null);
        addView(view);
        
        mStuView = view.findViewById(R.id.stu_container);
        mStuName = (TextView) view.findViewById(R.id.stu_name);
        mStuTime = (TextView) view.findViewById(R.id.stu_time);
        mStuQuestion = (TextView) view.findViewById(R.id.stu_question);
        mStuBanji = (TextView) view.findViewById(R.id.stu_banji);
        
        mTeaView = view.findViewById(R.id.tea_container);
        mTeaName = (TextView) view.findViewById(R.id.tea_name); 
        mTeaTime = (TextView) view.findViewById(R.id.tea_time);
        mTeaAnswer = (TextView) view.findViewById(R.id.tea_answer);
            
        setUI();
    }

    public Answer getAnswer() {
        return mAnswer;
    }

    public void setAnswer(Answer data, boolean isAnswer) {
        mAnswer = data;
        mIsAnswered = isAnswer;
        setUI();
    }

    private void setUI() {
        
        // With no Answer bound, the views keep whatever they showed before.
        if (mAnswer != null) {
            // When answered, the teacher block is visible and the question block loses its bottom
            // padding. When not answered, the block is gone and large_padding keeps space below
            // the question.
            if (mIsAnswered) {
                mTeaView.setVisibility(View.VISIBLE);
                mStuView.setPadding(0, 0, 0, 0);
            } else {
                mStuView.setPadding(0, 0, 0, (int) mContext.getResources().getDimension(R.dimen.large_padding));
                mTeaView.setVisibility(View.GONE);
            }
            mStuName.setText(mAnswer.questionStu);
            mStuTime.setText(mAnswer.questionTime);
            mStuQuestion.setText(mAnswer.questionContent);
            mStuBanji.setText(mAnswer.questionBanji);
            
            // Teacher fields are set even for unanswered rows, so a reused row never keeps a
            // previous reply's text.
            mTeaName.setText(mAnswer.answerTeacher);
            mTeaTime.setText(mAnswer.answerTime);
            mTeaAnswer.setText(mAnswer.answerContent);
        }
    }
}
