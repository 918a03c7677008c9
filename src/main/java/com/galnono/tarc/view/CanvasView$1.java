package com.galnono.tarc.view;

/**
 * Declares no fields or methods and has no code of its own.
 */
class CanvasView$1
{
}
