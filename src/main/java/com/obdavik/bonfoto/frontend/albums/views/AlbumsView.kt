/*
 * Declares an empty AlbumsView class with no members or behavior.
 */
package com.obdavik.bonfoto.frontend.albums.views

class AlbumsView
