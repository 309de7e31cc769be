/*
 * Holds the result for one classification head (its category list, index and name), with equality
 * and hashing defined over all three.
 */
package org.tensorflow.lite.task.audio.classifier;

import java.util.List;

import org.tensorflow.lite.support.label.Category;

/**
 * AutoValue implementation of {@link Classifications}.
 */
final class AutoValue_Classifications extends Classifications {

  private final List<Category> categories;
  private final int headIndex;
  private final String headName;

  AutoValue_Classifications(
      List<Category> categories,
      int headIndex,
      String headName) {
    // Both reference fields are rejected when null, so equals and hashCode can dereference them
    // without checks.
    if (categories == null) {
      throw new NullPointerException("Null categories");
    }
    this.categories = categories;
    this.headIndex = headIndex;
    if (headName == null) {
      throw new NullPointerException("Null headName");
    }
    this.headName = headName;
  }

  /**
   * Returns the stored list itself, so changes to that list show through.
   */
  @Override
  @SuppressWarnings("mutable")
  public List<Category> getCategories() {
    return categories;
  }

  @Override
  public int getHeadIndex() {
    return headIndex;
  }

  @Override
  public String getHeadName() {
    return headName;
  }

  @Override
  public String toString() {
    return "Classifications{"
        + "categories=" + categories + ", "
        + "headIndex=" + headIndex + ", "
        + "headName=" + headName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Classifications matches when compared through its getters, so another subclass with the
    // same values is equal.
    if (o instanceof Classifications that) {
      return this.categories.equals(that.getCategories())
          && this.headIndex == that.getHeadIndex()
          && this.headName.equals(that.getHeadName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and XOR-ing, so equal field values always
    // give equal hashes.
    int hash = 1;
    hash *= 1000003;
    hash ^= categories.hashCode();
    hash *= 1000003;
    hash ^= headIndex;
    hash *= 1000003;
    hash ^= headName.hashCode();
    return hash;
  }

}
