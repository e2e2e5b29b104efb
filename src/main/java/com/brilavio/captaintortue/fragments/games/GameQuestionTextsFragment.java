/*
 * Question screen that shows each answer as a tappable text row and toggles the selection on tap.
 * A selected row gets a check mark, a highlighted background and, for sorted questions, its rank.
 * Each row view is paired with its answer in an insertion-ordered map, so every tap redraws all
 * rows from the shared selected list.
 */
package com.brilavio.captaintortue.fragments.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.model.objects.games.Answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GameQuestionTextsFragment extends GameQuestionBaseFragment {

    /**
     * Pairs each row view with its answer for redraws; it is rebuilt on each setQuestion, in the
     * order the answers were loaded.
     */
    private LinkedHashMap<View, Answer> allViewAnswers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_game_texts);
    }

    @Override
    protected void setQuestion(View view) {
        super.setQuestion(view);

        allViewAnswers = new LinkedHashMap<View, Answer>();

        ViewGroup texts = (ViewGroup) view.findViewById(R.id.question_texts);

        // One row per answer, appended in the order getGameAnswersForQuestion returned them.
        for (final Answer answer : answers) {
            this.inflateAnswer(texts, answer);
        }
    }

    private void inflateAnswer(ViewGroup viewGroup, final Answer answer) {
        final View view = inflater.inflate(R.layout.li_answer_text, null);

        allViewAnswers.put(view, answer);

        TextView textView = (TextView) view.findViewById(R.id.answer_text);
        textView.setText(answer.title);

        // Readonly rows get no click listener and only show the right answers as selected.
        if (!readonly) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameQuestionTextsFragment.this.isAnswerSelected(answer)) {
                        GameQuestionTextsFragment.this.answerUnselected(answer);
                    } else {
                        // Sorted questions stop accepting taps on new answers once maxNumAnswers
                        // are chosen; unsorted questions accept any number.
                        if (GameQuestionTextsFragment.this.questionIsSorted()) {
                            if (GameQuestionTextsFragment.this.maxNumberAnswers() > GameQuestionTextsFragment.this.selected.size()) {
                                GameQuestionTextsFragment.this.answerSelected(answer);
                            }
                        } else {
                            GameQuestionTextsFragment.this.answerSelected(answer);
                        }
                    }

                    // All rows are redrawn, since removing one answer renumbers the answers chosen
                    // after it.
                    GameQuestionTextsFragment.this.updateAllAnswers();
                }
            });
        }

        updateAnswer(view, answer);

        viewGroup.addView(view);
    }

    private void updateAllAnswers() {
        List<View> keys = new ArrayList<View>(allViewAnswers.keySet());

        for (int i = 0; i < allViewAnswers.size(); i++) {
            View view = keys.get(i);
            Answer answer = allViewAnswers.get(view);

            updateAnswer(view, answer);
        }
    }

    private void updateAnswer(View view, Answer answer) {
        View answerCheck = view.findViewById(R.id.answer_check);
        TextView answerNumber = (TextView) answerCheck.findViewById(R.id.tv_answer_number);

        if (isAnswerSelected(answer)) {
            answerCheck.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.color.background_answer_text_selected);

            if (questionIsSorted()) {
                answerNumber.setVisibility(View.VISIBLE);

                // The rank comes from answerNumber in readonly mode and from the position in
                // selected otherwise. Both are shown 1-based: selected [7, 3] makes answer 7 show
                // "1".
                int index = readonly ? answer.answerNumber - 1 : selected.indexOf(answer.id);

                answerNumber.setText(Integer.toString(index + 1));
            } else {
                answerNumber.setVisibility(View.INVISIBLE);
                answerNumber.setText("");
            }
        } else {
            // Unselected rows hide the number but keep its text, which the next selected redraw
            // overwrites.
            answerCheck.setVisibility(View.INVISIBLE);

            answerNumber.setVisibility(View.INVISIBLE);
            view.setBackgroundResource(R.color.background_answer_text_unselected);
        }
    }
}
