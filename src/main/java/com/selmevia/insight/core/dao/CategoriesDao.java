/*
 * Declares loading the subcategories of a parent id, loading one Category by id, and saving or
 * deleting a Category.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Category;

import java.util.List;

public interface CategoriesDao {

	public List<Category> getSubCategories(final int parentId);

	public Category getCategory(final int categoryId);

	public void deleteCategory(final Category category);

	public void saveCategory(final Category category);
}
