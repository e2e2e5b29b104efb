/*
 * Question screen that shows answers as images, three to a row, and toggles an answer's selection
 * on tap. Each answer view is paired with its answer in an insertion-ordered map. After every tap,
 * all views are redrawn from the shared selected list, so the check marks and rank numbers stay in
 * step.
 */
package com.brilavio.captaintortue.fragments.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.CommonHelper;
import com.brilavio.captaintortue.misc.Constants;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.server.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GameQuestionImagesFragment extends GameQuestionBaseFragment {

    private ViewGroup images;
    /**
     * Maps each answer view to its answer; it is rebuilt on each setQuestion and walked in
     * insertion order by updateAllAnswers.
     */
    private LinkedHashMap<View, Answer> allViewAnswers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_game_images);
    }

    @Override
    protected void setQuestion(View view) {
        super.setQuestion(view);

        allViewAnswers = new LinkedHashMap<View, Answer>();

        images = (ViewGroup) view.findViewById(R.id.question_images);

        // Ceiling division by three: 7 answers give (7+2)/3 = 3 rows, the last holding one image;
        // 0 answers give 0 rows.
        int count = (answers.size() + 2) / 3;

        for (int i = 0; i < count; i++) {
            this.inflateAnswers(this.images, i);
        }
    }

    public void inflateAnswers(ViewGroup viewGroup, int pos) {
        // Each row layout has three fixed slots, filled from answers pos*3 to pos*3+2.
        View view = inflater.inflate(R.layout.li_answer_images, null);

        ViewGroup first = (ViewGroup) view.findViewById(R.id.answer_first);
        ViewGroup second = (ViewGroup) view.findViewById(R.id.answer_second);
        ViewGroup third = (ViewGroup) view.findViewById(R.id.answer_third);

        Answer a1 = null;

        // A slot past the end of the list keeps a null answer, and inflateAnswer skips it, leaving
        // that cell empty.
        if (pos * 3 + 0 < answers.size()) {
            a1 = answers.get(pos * 3 + 0);
        }

        Answer a2 = null;

        if (pos * 3 + 1 < answers.size()) {
            a2 = answers.get(pos * 3 + 1);
        }

        Answer a3 = null;

        if (pos * 3 + 2 < answers.size()) {
            a3 = answers.get(pos * 3 + 2);
        }

        inflateAnswer(first, a1);
        inflateAnswer(second, a2);
        inflateAnswer(third, a3);

        viewGroup.addView(view);
    }

    private void inflateAnswer(final ViewGroup viewGroup, final Answer answer) {
        if (answer == null) return;

        final View view = inflater.inflate(R.layout.ci_answer_image, null);

        allViewAnswers.put(view, answer);

        ImageView imageView = (ImageView) view.findViewById(R.id.answer_image);
        ImageLoader.displayImage(CommonHelper.getAnswersPictureUrl(answer.image), imageView, null);

        View check = view.findViewById(R.id.answer_check);
        // Sets the initial check state; updateAnswer below sets it again, together with the rank
        // number.
        check.setVisibility((isAnswerSelected(answer) ? View.VISIBLE : View.INVISIBLE));

        // Readonly views get no click listener, so they only display the right answers.
        if (!readonly) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameQuestionImagesFragment.this.isAnswerSelected(answer)) {
                        GameQuestionImagesFragment.this.answerUnselected(answer);
                    } else {
                        // Sorted questions cap the selection at maxNumAnswers: with a cap of 2 and
                        // 2 already chosen, a third tap does nothing. Unsorted questions have no
                        // cap.
                        if (GameQuestionImagesFragment.this.questionIsSorted()) {
                            if (GameQuestionImagesFragment.this.maxNumberAnswers() > GameQuestionImagesFragment.this.selected.size()) {
                                GameQuestionImagesFragment.this.answerSelected(answer);
                            }
                        } else {
                            GameQuestionImagesFragment.this.answerSelected(answer);
                        }
                    }

                    // Every view is redrawn because removing one answer shifts the ranks of those
                    // chosen after it.
                    GameQuestionImagesFragment.this.updateAllAnswers();
                }
            });
        }

        // A one-shot layout listener sets the height from the measured width divided by the image
        // ratio. It removes itself first, so the relayout that setLayoutParams triggers does not
        // run it again. The cast expects the slot's parent to be a FrameLayout.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.width = view.getMeasuredWidth();
                params.height = (int) (params.width / Constants.GAMES_ANSWERS_IMAGE_RATIO);

                view.setLayoutParams(params);
            }
        });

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

            if (questionIsSorted()) {
                answerNumber.setVisibility(View.VISIBLE);

                // readonly uses the stored 1-based answerNumber; otherwise the rank is the
                // position in selected. Both are shown 1-based, so with selected [7, 3], answer 3
                // shows "2".
                int index = readonly ? answer.answerNumber - 1 : selected.indexOf(answer.id);

                answerNumber.setText(Integer.toString(index + 1));
            } else {
                answerNumber.setVisibility(View.INVISIBLE);
                answerNumber.setText("");
            }
        } else {
            answerCheck.setVisibility(View.INVISIBLE);

            answerNumber.setVisibility(View.INVISIBLE);
            answerNumber.setText("");
        }
    }
}
