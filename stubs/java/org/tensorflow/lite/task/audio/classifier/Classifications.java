/*
 * Stand-in for TensorFlow Lite Task Audio's Classifications (the Task library is not served by any
 * registry reachable here): the categories of one classification head.
 */
package org.tensorflow.lite.task.audio.classifier;

import java.util.List;

import org.tensorflow.lite.support.label.Category;

public abstract class Classifications {
    public static Classifications create(List<Category> categories, int headIndex,
                                         String headName) {
        return new AutoValue_Classifications(categories, headIndex, headName);
    }

    public abstract List<Category> getCategories();

    public abstract int getHeadIndex();

    public abstract String getHeadName();
}
