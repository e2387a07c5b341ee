package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

public class SpatialTest {

	// Calcula la distancia entre (x1,y1) y (x2,y2)
	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// Calcula la distancia desde x,y al segmento A,B
	public static double distPointFromSegment(double Ax, double Ay, double Bx, double By, double x, double y) {
		
		// Zero-length segment: the slope below would divide by zero, so measure to the endpoint.
		if (Ax==Bx && Ay==By) {
			return distance(x, y, Ax, Ay);
		}
		
		double K, Nx, Ny;

		if (Ax == Bx && Ay == By) {
			Nx = Ax;
			Ny = Ay;
		} else if (Ax == Bx) {
			// Axis-parallel segments get the foot directly, as K or 1/K would be infinite.
			Nx = Ax;
			Ny = y;
		} else if (Ay == By) {
			Nx = x;
			Ny = Ay;
		} else {
			// Foot of the perpendicular. Example: A(0,0), B(2,2), point (2,0) gives K=1, foot
			// (1,1), distance sqrt(2).
			K = (By - Ay) / (Bx - Ax);
			Nx = (y - Ay + Ax * K + x / K) / (K + 1 / K);
			Ny = y - (Nx - x) / K;
		}
		// Si el pie de la perpendicular cae fuera del segmento, se usa el extremo mas cercano
		if (Nx < ((Ax < Bx) ? Ax : Bx)
				|| Nx > ((Ax > Bx) ? Ax : Bx)
				|| Ny < ((Ay < By) ? Ay : By)
				|| Ny > ((Ay > By) ? Ay : By)) {
			double d1 = distance(x, y, Ax, Ay);
			double d2 = distance(x, y, Bx, By);
			return ((d1 < d2) ? d1 : d2);
		}
		return distance(x, y, Nx, Ny);

	}

	// --------------------------------------------------------------------------------------------
	// Verifica si hay algun punto de Ntt1 a Distance o menos de algun punto de
	// Ntt2
	public static boolean pointsNearPoints(MemShape ntt1, MemShape ntt2,
			double Distance) {
		// Inclusive; an empty shape never matches.
		for (int i1 = 0; i1 < ntt1.NumOfPoints; i1++) {
			for (int i2 = 0; i2 < ntt2.NumOfPoints; i2++) {
				if (SpatialTest.distance(ntt1.GetX(i1), ntt1.GetY(i1),
						ntt2.GetX(i2), ntt2.GetY(i2)) <= Distance) {
					return true;
				}
			}
		}
		return false;
	}

	// Verifica si hay algun punto de Ntt1 a Distance o menos de algun segmento
	// de Ntt2, o dentro de Ntt2 cuando es de tipo 3
	public static boolean pointsNearEdges(MemShape nttPoints,
			MemShape ntt2, double Distance) {
		// Arc parts come from SubPartOffset; polygon rings end where a vertex repeats the part's
		// first vertex; other types form one chain.
		int start, nextstart;
		double x1, y1, x2, y2;
		for (int ipunto = 0; ipunto < nttPoints.NumOfPoints; ipunto++) {
			// Reset per point; every ring of ntt2, holes included, toggles it, so an odd number of
			// crossings means inside.
			boolean Internal = false;
			double x = nttPoints.GetX(ipunto);
			double y = nttPoints.GetY(ipunto);
			int numofparts = 1;
			if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
				numofparts = ntt2.NumOfSubParts;
			}
			nextstart = 0;

			for (int ipart = 0; ipart < numofparts; ipart++) {
				start = nextstart;
				nextstart = ntt2.NumOfPoints;
				
				if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
					if (ipart < numofparts - 1) {
						nextstart = ntt2.SubPartOffset[ipart + 1];
					}
				}

				for (int iv = start + 1; iv < nextstart; iv++) {
					x1 = ntt2.GetX(iv - 1);
					y1 = ntt2.GetY(iv - 1);
					x2 = ntt2.GetX(iv);
					y2 = ntt2.GetY(iv);

					// al cerrarse un anillo, el siguiente vertice empieza una nueva parte
					if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
						if (x2 == ntt2.GetX(start)
								&& y2 == ntt2.GetY(start)) {
							// End this part after the closing vertex and add one, so the outer
							// loop resumes past it.
							nextstart = iv + 1;
							numofparts += 1;
						}
					}

					// checks distance from the point
					if (distPointFromSegment(x1, y1, x2, y2, x, y) <= Distance) {
						return true;
					}

					// Ray toward +x: an edge counts when one end is below y and the other at or
					// above, so a vertex on the ray counts once and y2 - y1 is never zero.
					if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {

						// check if it is considered inside or outside the
						// polygon
						if ((x1 <= x && x2 <= x) || (y1 >= y && y2 >= y)
								|| ((y1 < y) && (y2 < y))) {
							continue;
						}
						if ((y - y1) * (x2 - x1) / (y2 - y1) + x1 > x) {
							if (Internal) {
								Internal = false;
							} else {
								Internal = true;
							};
						};
					}
				}
			}
			if (Internal) {
				return true;
			}
		} 
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// Verifica si el segmento (sX1, sY1, sX2, sY2) corta o toca a algún
	// segmento de Ntt2
	private static boolean segmentCrossesEdges(double sX1, double sY1, double sX2,
			double sY2, MemShape ntt2) {
		// Same part walk as pointsNearEdges, so no segment joins two parts.
		int start1, nextstart1;

		int numofparts1 = 1;
		if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
			numofparts1 = ntt2.NumOfSubParts;
		}
		nextstart1 = 0;
		for (int ipart1 = 0; ipart1 < numofparts1; ipart1++) {
			start1 = nextstart1;
			nextstart1 = ntt2.NumOfPoints;
			if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
				if (ipart1 < numofparts1 - 1) {
					nextstart1 = ntt2.SubPartOffset[ipart1 + 1];
				}
			}

			for (int iv = start1 + 1; iv < nextstart1; iv++) {
				double xa1 = ntt2.GetX(iv - 1);
				double ya1 = ntt2.GetY(iv - 1);
				double xa2 = ntt2.GetX(iv);
				double ya2 = ntt2.GetY(iv);
				if (ntt2.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
					if (xa2 == ntt2.GetX(start1)	&& ya2 == ntt2.GetY(start1)) {
						nextstart1 = iv + 1;
						numofparts1 += 1;
					}
				}
				if (linesIntersect(sX1, sY1, sX2, sY2, xa1, ya1, xa2, ya2)) {
					return true;
				}
			}
		}
		return false;
	}

	// Verifica si algun segmento de Ntt1 corta o toca a algún segmento de Ntt2
	private static boolean edgesCrossEdges(MemShape ntt1, MemShape nttB) {

		int start1, nextstart1;

		int numofparts1 = 1;
		if (ntt1.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
			numofparts1 = ntt1.NumOfSubParts;

		}
		nextstart1 = 0;
		for (int ipart1 = 0; ipart1 < numofparts1; ipart1++) {
			start1 = nextstart1;
			nextstart1 = ntt1.NumOfPoints;
			if (ntt1.Type == MemShape.MEM_SHAPE_TYPE_ARC) {
				if (ipart1 < numofparts1 - 1) {
					nextstart1 = ntt1.SubPartOffset[ipart1 + 1];
				}
			}
			for (int iv = start1 + 1; iv < nextstart1; iv++) {
				double xa1d = ntt1.GetX(iv - 1);
				double ya1d = ntt1.GetY(iv - 1);
				double xa2d = ntt1.GetX(iv);
				double ya2d = ntt1.GetY(iv);

				if (ntt1.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
					if (xa2d == ntt1.GetX(start1) && ya2d == ntt1.GetY(start1)) {
						nextstart1 = iv + 1;
						numofparts1 += 1;
					}
				}
				// verify if the segment intersects edges in Ntt2
				if (SpatialTest.segmentCrossesEdges(xa1d, ya1d, xa2d,
						ya2d, nttB)) {
					return true;
				}
			}
		}

		return false;
	}

	// Verifica si alguna recta Ntt toca a otra
	public static boolean edgesNearEdges(MemShape ntt1, MemShape ntt2, double Distance) 
	{
		// Vertex tests catch nearness and vertices inside a polygon; crossings far from every
		// vertex need edgesCrossEdges.
		if (SpatialTest.pointsNearEdges(ntt1, ntt2, Distance)) {
			return true;
		}
		if (SpatialTest.pointsNearEdges(ntt2, ntt1, Distance)) {
			return true;
		}
		
		if (SpatialTest.edgesCrossEdges(ntt1,  ntt2)) {
			return true;
		}
		
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// Tests whether (x3,y3) falls within the span given between (x1,y1) and
	// (x2,y2)
	// -----------------------------------------------------------------------------------------------
	private static boolean withinSpan(double x1, double y1, double x2, double y2,
			double x3, double y3) {
		// Assumes P3 is collinear with P1,P2; compares x unless the segment is vertical.
		if (x1 != x2) {
			return ((x1 <= x3) && (x3 <= x2)) || ((x1 >= x3) && (x3 >= x2));
		} else {
			return ((y1 <= y3) && (y3 <= y2)) || ((y1 >= y3) && (y3 >= y2));
		}
	}

	// -----------------------------------------------------------------------------------------------
	// determines the cross product between the line pq and pr
	// -----------------------------------------------------------------------------------------------
	private static double crossProduct(double x1, double y1, double x2, double y2,
			double x3, double y3) {
		// Positive when P3 is left of P1->P2, negative right, zero when collinear.
		return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
	}

	// -----------------------------------------------------------------------------------------------
	// Return true if line P1,P2 and line P3, P4 have a intersection
	// -----------------------------------------------------------------------------------------------
	public static boolean linesIntersect(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4) {
		double cross1, cross2, cross3, cross4;

		/* Trivial case: Both are points */
		if ((x1 == x2) && (y1 == y2)) {
			// A zero-length segment never intersects, even when lying on the other.
			return false;
		}
		if ((x3 == x4) && (y3 == y4)) {
			return false;
		}

		/* Tests whether P3 falls on line P1,P2 */
		if ((cross1 = crossProduct(x1, y1, x2, y2, x3, y3)) == 0) {
			if (withinSpan(x1, y1, x2, y2, x3, y3)) {
				return true;
			} else {
				// Both P3 and P4 on the line: collinear, overlapping only if P1 or P2 lies within
				// P3P4.
				if (crossProduct(x1, y1, x2, y2, x4, y4) == 0) { // The two
																	// lines are
																	// collinear
					return withinSpan(x3, y3, x4, y4, x1, y1)
							|| withinSpan(x3, y3, x4, y4, x2, y2);
				}
				return false;
			}
		}

		/* Tests whether P4 falls on line P1,P2 */
		if ((cross2 = crossProduct(x1, y1, x2, y2, x4, y4)) == 0) {
			// P3 is off the line, so only P4 touching the segment counts.
			return withinSpan(x1, y1, x2, y2, x4, y4);
		}

		/* Tests whether P1 falls on line P3,P4 */
		if ((cross3 = crossProduct(x3, y3, x4, y4, x1, y1)) == 0) {
			if (withinSpan(x3, y3, x4, y4, x1, y1)) {
				return true;
			}
			if (crossProduct(x3, y3, x4, y4, x2, y2) == 0) { // The two lines
																// are
																// collinear
				return withinSpan(x1, y1, x2, y2, x3, y3)
						|| withinSpan(x1, y1, x2, y2, x4, y4);
			}
			return false;
		}

		/* Tests whether P2 falls on line P3,P4 */
		if ((cross4 = crossProduct(x3, y3, x4, y4, x2, y2)) == 0) {
			return withinSpan(x3, y3, x4, y4, x2, y2);
		}

		/* Compares the sign of the cross products */
		return ((cross1 > 0) ^ (cross2 > 0)) && ((cross3 > 0) ^ (cross4 > 0));
	}
}
