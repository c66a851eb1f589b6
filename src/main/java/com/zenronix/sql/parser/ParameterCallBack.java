/*
 * Lets the parser report bind parameters back to its caller; CachedParser uses E as String for
 * names and Integer for positions.
 */
package com.zenronix.sql.parser;

import java.util.List;
import java.util.Map;

/**
 * 根据提供的getParameterIndex2Name和getParameterName2Index可以在callBack方法中和外界进行交互获取数据
 */
public interface ParameterCallBack<E> {
    /**
     * 获取SQL中Parameter的名字, 以及对应位置.
     */
    Map<String, Integer> getParameterName2Index();

    /**
     * 获取SQL中Parameter的位置, 以及对应名字.
     */
    Map<Integer, String> getParameterIndex2Name();

    void callBack(List<E> persistenceIdents);
}
