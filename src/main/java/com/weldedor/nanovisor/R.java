package com.weldedor.nanovisor;

public final class R
{
}
