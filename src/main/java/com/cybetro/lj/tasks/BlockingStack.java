/*
 * Blocking deque whose add and offer insert at the head, so consumers taking from the head get the
 * newest element first; add reports a full deque as false instead of throwing.
 */
package com.cybetro.lj.tasks;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockingStack<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = 2258715883187114137L;

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public boolean add(E e) {
        try{
            super.addFirst(e);
            return true;
        } catch (IllegalStateException ex){
            ex.printStackTrace();
            return false;
        }
    }
}
