/*
 * Shows a free-text answer field for a game question, inflated from its own layout by the base
 * fragment. For a read-only game, the field shows the last answer saved for this game and cannot
 * be edited. Otherwise, moving on stores the trimmed text in answerText before the base class
 * continues.
 */
package com.brilavio.captaintortue.fragments.games;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.DbHelper;
import com.brilavio.captaintortue.helpers.DeviceHelper;
import com.brilavio.captaintortue.model.objects.games.Result;

import java.util.List;

public class GameQuestionInputFragment extends GameQuestionBaseFragment {

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_game_input);
    }

    @Override
    protected void setQuestion(View view) {
        super.setQuestion(view);

        input = (EditText) view.findViewById(R.id.question_input);

        if (readonly) {
            // Completed game: show the answer given earlier, nothing to change
            input.setText(getSavedAnswerText());
            input.setEnabled(false);
            input.setFocusable(false);
        }
    }

    @Override
    protected void nextQuestion() {
        // Read before the keyboard closes and before super.nextQuestion() runs, so answerText
        // already holds the typed text, minus its leading and trailing spaces, when the base class
        // moves on.
        answerText = input.getText().toString().trim();

        DeviceHelper.closeKeyboard(activity);

        super.nextQuestion();
    }

    private String getSavedAnswerText() {
        // Fetches the results of every game for this question; the cursor is closed as soon as it
        // becomes a list.
        Cursor cursor = DbHelper.getByParameter("results", "question_id", Integer.toString(question.id));
        List<Result> saved = Result.getList(cursor);
        cursor.close();

        // Walks backwards so that the last matching row wins: with rows "a" then "b" for this
        // game, "b" is returned. When no row matches, the field shows an empty string.
        for (int i = saved.size() - 1; i >= 0; i--) {
            Result result = saved.get(i);
            if (result.gameId == game.id && result.answerText != null) {
                return result.answerText;
            }
        }

        return "";
    }
}
