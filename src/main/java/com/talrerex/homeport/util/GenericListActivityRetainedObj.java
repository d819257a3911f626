/*
 * Plain container for an untyped task object and up to three lists of unknown element type. Its
 * setters and getters store and return exactly the references they are given. Each field stays
 * null until it is set, and callers must cast the task and the list elements back to their real
 * types.
 */
package com.talrerex.homeport.util;

import java.util.ArrayList;

public class GenericListActivityRetainedObj {
    private Object task;
    private ArrayList<?> list;
    private ArrayList<?> list2;
    private ArrayList<?> list3;

    public void setTask(Object task) {
        this.task = task;
    }

    public void setList(ArrayList<?> al) {
        list = al;
    }

    public void setList2(ArrayList<?> al) {
        list2 = al;
    }

    public Object getTask() {
        return task;
    }

    public ArrayList<?> getList() {
        return list;
    }

    public ArrayList<?> getList2() {
        return list2;
    }

    public ArrayList<?> getList3() { return list3; }

    public void setList3(ArrayList<?> al) {
        list3 = al;
    }
}
