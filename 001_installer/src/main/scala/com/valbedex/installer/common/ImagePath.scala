/*
 * Pairs a file with the ImageName extracted from it. Provides an extractor that skips non-matching
 * files and an ordering by path, then image name.
 */
package com.valbedex.installer.common

import java.io.File

case class ImagePath(path: File, imageName: ImageName)

object ImagePath {
  val parse: PartialFunction[File, ImagePath] = {
    case file @ ImageName(im) => apply(file, im)
  }

  val tryParse = parse.lift

  def unapply(f: File): Option[ImagePath] = tryParse(f)

  implicit val totalOrdering: Ordering[ImagePath] =
    Ordering.by[ImagePath, (File, ImageName)](ip => ip.path -> ip.imageName)
}
