/*
 * Unchecked error for a refused node connection. It has only the default constructor, so it
 * carries no message or cause.
 */
package com.gitee.syvitia.basic.exception;

/**
 * 节点连接被拒绝异常
 */
public class SocketConnectRefuseException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
