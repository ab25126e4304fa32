package com.evrelio.android.sdk.loadretry;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * 空页面、错误页面、加载页面视图接口
 */
public interface EmptyView {

  /**
   * 设置空页面视图
   */
  public void setEmptyView(@NonNull View emptyView);

  /**
   * 返回空页面视图
   *
   * @return 如果此时is empty,返回空页面视图,如不是,返回null
   */
  @Nullable
  public View getEmptyView();

  /**
   * 设置错误页面视图
   */
  public void setErrorView(@NonNull View errorView);

  /**
   * 返回错误页面视图
   *
   * @return 如果此时is error,返回错误页面视图,如不是,返回null
   */
  @Nullable
  public View getErrorView();

  /**
   * 设置加载页面视图
   */
  public void setLoadingView(@NonNull View loadingView);

  /**
   * 返回加载页面视图
   *
   * @return 如果此时is loading,返回加载页面视图,如不是,返回null
   */
  @Nullable
  public View getLoadingView();

  /**
   * 返回内容视图
   *
   * @return 如果此时的内容视图不是空视图,错误视图,加载视图，则返回内容视图。否则，返回空值。
   */
  public View getContentView();


  /**
   * 显示空白页面
   */
  public void showEmpty();

  /**
   * 显示错误视图
   */
  public void showError();

  /**
   * 显示加载页面
   */
  public void showLoading();

  /**
   * 显示内容页面
   */
  public void showContent();

}
