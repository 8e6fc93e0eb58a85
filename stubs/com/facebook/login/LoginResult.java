package com.facebook.login;

/** Stand-in for the Facebook SDK's login result (outside code); the token is made current. */
public class LoginResult
{
}
