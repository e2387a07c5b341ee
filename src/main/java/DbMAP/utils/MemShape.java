package DbMAP.utils;

import DbMAP.utils.spatial.SpatialTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MemShape
{
	// Here it follows the object constants
	
	// Type of object that we are supporting
	public static final int MEM_SHAPE_TYPE_POINT=1;
	public static final int MEM_SHAPE_TYPE_ARC=2;
	public static final int MEM_SHAPE_TYPE_POLYGON=3;
	
	// Flag states
	
	public static final int FLAG_MODIFIED=1;
	
	// Here it follows the class variables
	
	// Type: indicate the type of the shape
	public int Type;
	
	// The bounding rectangle of the shape
	public double xmin,ymin,xmax,ymax;
	
	// Here is stored the flag of the object
	public int Flag;

	
	// Start offset of each part, in point number
	// Len: NumOfParts 
	public int PartOffset[];
	
	// Start offset of each subpart (ring or line), in point number
	// Len: NumOfSubParts
	public int SubPartOffset[];
	
	// Coordinates of the points of the shape stored as x,y pairs
	public double Coords[];
	
	public int NumOfParts;
	public int NumOfSubParts;
	public int NumOfPoints;

	// Used for multiple label functionality
	// One shape can have up to 255 labels
	public String FieldValue;
	
	public String[] FieldValues;
	
	// Actually there're NumOfFieldValues labels
	protected int NumOfFieldValues;
		
	public MemShape()
	{
		
		super();
		
		Flag=0;
		FieldValues=new String[255];
		// Actually there're NumOfFieldValues labels
		NumOfFieldValues=0;
		
		Type=0;
		NumOfParts=0;
		NumOfSubParts=0;
		NumOfPoints=0;
		
		xmin=0;
		ymin=0;
		xmax=0;
		ymax=0;
		
	}
	
	public MemShape(int aType,int aNumOfPoints)
	{
		
		super();
		
		// Actually there're NumOfFieldValues labels
		FieldValues=new String[255];
		NumOfFieldValues=0;	
			
		Type=aType;
		NumOfParts=1;
		NumOfSubParts=1;
		NumOfPoints=aNumOfPoints;
		
	    PartOffset=new int[1];
	    PartOffset[0]=0;
	    
	    SubPartOffset=new int[1];
	    SubPartOffset[0]=0;
				
		Coords=null;

		if (NumOfPoints > 0) Coords=new double[NumOfPoints*2];
		
	}
	
	// Used for multiple label functionality
	
	public void AddFieldValue(String fv)
	{
		
		FieldValues[NumOfFieldValues]=fv;
		
		NumOfFieldValues++;
		
	}

	
	// Create a four point rectangle polygon
	// With p1 as first corner
	
	public static MemShape CreateRect(double x1,double y1,double x2,double y2)
	{
		
		MemShape NewShape=new MemShape(MEM_SHAPE_TYPE_POLYGON,4);
		
		NewShape.SetX(0,x1);
		NewShape.SetY(0,y1);
		
		NewShape.SetX(1,x1);
		NewShape.SetY(1,y2);
			
		NewShape.SetX(2,x2);
		NewShape.SetY(2,y2);
			
		NewShape.SetX(3,x2);
		NewShape.SetY(3,y1);
			
		return(NewShape);
		
	}
	
	// Utility to read correctly integer buffers with the Java inversion
	// of bytes

	protected int ReadLittleInt(DataInputStream dis)
	throws IOException
	{
		int b4=dis.readByte();// The low order so last on read
		int b3=dis.readByte();
		int b2=dis.readByte();
		int b1=dis.readByte(); // The high order so first on read
		
		return (b1 << 24) & 0xFF000000 | (b2 << 16)&0x00FF0000 | (b3 << 8)&0x0000FF00 | (b4 &0x000000FF);

	}
	
	protected short ReadLittleShort(DataInputStream dis)
	throws IOException
	{
		int b2=dis.readByte(); // The low order so last on read
		int b1=dis.readByte(); // The high order so first on read
		
		return (short)(((b1 << 8) &0xFF00) | (b2 &0x00FF));

	}

	protected double ReadLittleDouble(DataInputStream dis)
	throws IOException
	{
	    long b8=dis.readByte();// The low order so last on read
		long b7=dis.readByte();
		long b6=dis.readByte();
		long b5=dis.readByte();
		long b4=dis.readByte();
		long b3=dis.readByte();
		long b2=dis.readByte();
		long b1=dis.readByte(); // The high order so first on read
		
		long tmp=(b1 << 56) & 0xFF00000000000000l | (b2 << 48)&0x00FF000000000000l |
		(b3 << 40)&0x0000FF0000000000l | (b4 << 32)&0x000000FF00000000l |
		(b5 << 24)&0x00000000FF000000l | (b6 << 16)&0x0000000000FF0000l |
		(b7 << 8)&0x000000000000FF00l | (b8 &0x00000000000000FFl);
		
		return Double.longBitsToDouble(tmp);
	    	    
	}
	
	// Utility to create correctly integer buffers with the Java inversion
	// of bytes
	
	protected int MakeIntLittleEndian(int val)
	{
		
		int NewVal=0;
		
		NewVal+=(val & (0xff<<24))>>>24;
		NewVal+=(val & (0xff<<16))>>>8;
		NewVal+=(val & (0xff<<8))<<8;
		NewVal+=(val & 0xff)<<24;
		
		return(NewVal);
		
	}
	
	protected short MakeShortLittleEndian(short val)
	{
		
		short NewVal=0;
		
		NewVal+=(val & (0xff<<8))>>>8;
		NewVal+=(val & 0xff)<<8;
		
		return(NewVal);
		
	}

	protected long MakeDoubleLittleEndian(double val)
	{
		
		long OldVal=Double.doubleToLongBits(val);
		long NewVal=0;
		
		NewVal+=(OldVal & (0xffL<<56))>>>56;
		NewVal+=(OldVal & (0xffL<<48))>>>40;
		NewVal+=(OldVal & (0xffL<<40))>>>24;
		NewVal+=(OldVal & (0xffL<<32))>>>8;
		NewVal+=(OldVal & (0xffL<<24))<<8;
		NewVal+=(OldVal & (0xffL<<16))<<24;
		NewVal+=(OldVal & (0xffL<<8))<<40;
		NewVal+=(OldVal & (0xffL))<<56;
		
		return(NewVal);
		
	}	
	
	// Get raw data of shape: used in every kind of operations
	// with the server

	public byte[] GetData(double Scale,double baseX,double baseY)
	{

		int ifv;

		// Avoid too many points in the line
		// In case scale is greater than zero apply the filtering
		
		if (Scale > 0)
		{

			// Number of middle points squeezed away
			int DebugCuts=0;

			// Total number of points cut so far
			int LastCut=0;
			
			// Index where the next kept point is written
			int LastPoint=0;
			
			for (int isp=0;isp < NumOfSubParts;isp++)
			{
				
				// The start of this sub polygon
				
				int StartAt=SubPartOffset[isp];
				
				// Go to the end at total number of point if we are in the last
				// Having more subparts
				
				int EndAt=NumOfPoints-1;
				if(isp < NumOfSubParts-1)
					EndAt=SubPartOffset[isp+1]-1;

				// The subpart offset, and the offset of a part starting here, is decremented by the points cut so far

				for (int ip=0;ip < NumOfParts;ip++)
					if (PartOffset[ip] == StartAt) PartOffset[ip]-=LastCut;
				SubPartOffset[isp]-=LastCut;

				// First kept point of this subpart
				int FirstKept=LastPoint;
				
				for (int ianc=StartAt;ianc <= EndAt;ianc++)
				{
										
					double ActualX=(Coords[ianc*2]-baseX)*Scale+.5;
					double ActualY=(Coords[ianc*2+1]-baseY)*Scale+.5;

					// Cut the point when it falls in the same pixel of the previous kept one;
					// the last point is cut only if the subpart already has two kept points
					
					if (ianc != StartAt && (ianc != EndAt || LastPoint > FirstKept+1)
						&& (int)ActualX == (int)Coords[(LastPoint-1)*2] && (int)ActualY == (int)Coords[(LastPoint-1)*2+1])
					{
						LastCut++;
					}
					else
					{

						// Check the deviation between three points: the 
						// previous previous, the previous and the actual. In case
						// they are aligned remove the middle one
						
						boolean SqueezeMiddle=false;
						
						if (LastPoint >= FirstKept+2)
						{

							double X1 = Coords[(LastPoint-2) * 2];
							double Y1 = Coords[(LastPoint-2) * 2 + 1];
							double X2 = Coords[(LastPoint-1) * 2];
							double Y2 = Coords[(LastPoint-1) * 2 + 1];
							
							// Quantized deltas at half pixel

							int FX1=(int)((X2-X1)*2.0);
							int FY1=(int)((Y2-Y1)*2.0);
							int FX2=(int)((ActualX-X2)*2.0);
							int FY2=(int)((ActualY-Y2)*2.0);
							
							if (FX1 == 0 && FX2 == 0)
								SqueezeMiddle=true;
							else
							if (FY1 == 0 && FY2 == 0)
								SqueezeMiddle=true;
							else
							if (FX1 != 0 && FX2 != 0 && FY1 != 0 && FY2 != 0)
							{
	
								double RX1 = ((double)FX1)/FY1;
								double RX2 = ((double)FX2)/FY2;
								
								// In case the ratio is the same for all the three points
								// cancel the middle one
								
								if (RX1 == RX2)
									SqueezeMiddle=true;
								
							}
						
						}
						
						// The actual point replaces the middle one
						
						if (SqueezeMiddle)
						{
							LastPoint--;
							LastCut++;
							DebugCuts++;
						}

						Coords[LastPoint*2]=ActualX;
						Coords[LastPoint*2+1]=ActualY;
						
						LastPoint++;
							
					}

				}
					
			}
			
			NumOfPoints-=LastCut;		
			
		}
		
		int Size=4; // Size of this object
		
		Size+=4; // Type
			
		Size+=32; // xmin,ymin,xmax,ymax=8 bytes each
		
		Size+=4; // NumOfParts
		Size+=4; // NumOfSubParts
		Size+=4; // NumOfPoints
		
		Size+=4*NumOfParts; // PartOffset
		Size+=4*NumOfSubParts; // SubPartOffset
		
		if (Scale > 0)
			Size+=8*NumOfPoints; // Points - as int
		else
			Size+=16*NumOfPoints; // Points - as double
		
		// Add also the labels: length as short, bytes and terminating zero
		
		if(NumOfFieldValues == 0) {
			// No values
			Size+=2; // Label length
			Size+=FieldValue.length()+1;
		} else {
			// Multiple labels
			Size+=2*NumOfFieldValues;
			
			for(ifv = 0; ifv < NumOfFieldValues; ifv++) 
			{
				Size+= FieldValues[ifv].length()+1;
			}
		}

		ByteArrayOutputStream Buffer=new ByteArrayOutputStream();
		DataOutputStream TheStream=new DataOutputStream(Buffer);		
		
		try
		{
			

			TheStream.writeInt(MakeIntLittleEndian(Size));
			
			TheStream.writeInt(MakeIntLittleEndian(Type));					
			
			TheStream.writeLong(MakeDoubleLittleEndian(xmin));
			TheStream.writeLong(MakeDoubleLittleEndian(ymin));
			TheStream.writeLong(MakeDoubleLittleEndian(xmax));
			TheStream.writeLong(MakeDoubleLittleEndian(ymax));

			TheStream.writeInt(MakeIntLittleEndian(NumOfParts));
			TheStream.writeInt(MakeIntLittleEndian(NumOfSubParts));
			TheStream.writeInt(MakeIntLittleEndian(NumOfPoints));
	
			int i;
			
			for (i=0;i < NumOfParts;i++)
				TheStream.writeInt(MakeIntLittleEndian(PartOffset[i]));
			
			for (i=0;i < NumOfSubParts;i++)
				TheStream.writeInt(MakeIntLittleEndian(SubPartOffset[i]));
			
			if (Scale > 0)
			for (i=0;i < NumOfPoints;i++)
			{
				TheStream.writeInt(MakeIntLittleEndian((int)Coords[i*2]));
				TheStream.writeInt(MakeIntLittleEndian((int)Coords[i*2+1]));
			}
			else
			for (i=0;i < NumOfPoints;i++)
			{
				TheStream.writeLong(MakeDoubleLittleEndian(Coords[i*2]));
				TheStream.writeLong(MakeDoubleLittleEndian(Coords[i*2+1]));
			}
			
			if(NumOfFieldValues == 0) {
				// No values
				// Direct conversion to DataOutputStream
				TheStream.writeShort(MakeShortLittleEndian((short)(FieldValue.length()+1)));
				TheStream.writeBytes(FieldValue);
				TheStream.writeByte(0);
			} else {
				// Multiple labels			
				for(ifv = 0; ifv < NumOfFieldValues; ifv++) 
				{
					TheStream.writeShort(MakeShortLittleEndian((short)(FieldValues[ifv].length()+1)));
					// Direct conversion to DataOutputStream
					TheStream.writeBytes(FieldValues[ifv]);
					TheStream.writeByte(0);
				}
			}
			
			TheStream.flush();
				
		}
		catch (IOException e)
		{			
		}		
		
		return(Buffer.toByteArray());
		
	}
	
	public void cleanUp() {
		
		// Look for the polygons that have
		// Multiple vertices at the same
		// Coords, especially the first vert for
		// closing the polygon
		
		for(int ip = 0; ip < NumOfSubParts; ip++) {
			
			int start = SubPartOffset[ip];
			int end;
			if(ip < (NumOfSubParts - 1))
				end = SubPartOffset[ip + 1];
			else
				end = NumOfPoints;
				
			for(int iv = start+1; iv < end-1; iv++) {
				
				// Check both the Coords
				
				if(Coords[iv*2] == Coords[start*2] &&
					Coords[iv*2+1] == Coords[start*2+1]) {
					
					// Add another vertex
					
					double[] newCoords = new double[(NumOfPoints + 1)*2];
					
					int tt;
					for(tt = 0; tt <= iv*2+1; tt++)
						newCoords[tt] = Coords[tt];
					
					newCoords[(iv+1)*2] = newCoords[iv*2];
					newCoords[(iv+1)*2+1] = newCoords[iv*2+1];
										
					iv++;
					end++;
					NumOfPoints++;
					
					for(tt = (iv+1)*2; tt < NumOfPoints*2; tt++)
						newCoords[tt] = Coords[tt - 2];
						
					// Assign the new
					
					Coords = newCoords;
					
					// Adjust possible multiple parts
					
					for(int ip2 = ip+1; ip2 < NumOfSubParts; ip2++)
						SubPartOffset[ip2]++;
					
				}
				
			}
			
		}
		
	}

    private void removeRepeatedPoints()
    {
    	for (int i = 1; i < NumOfPoints; i++)
    	{
    		boolean secondPointOfTwoPointsPoly = false;
    		boolean firstPointOfPoly = false;
    		int prev = i - 1;
    		for(int sub = 0; sub < NumOfSubParts; sub++)
    		{
    			if(i == SubPartOffset[sub] ) 
    			{
    				firstPointOfPoly = true;
    			} else if (i == SubPartOffset[sub] + 1) 
    			{
    				int nexti;
    				// This point is the second point of the polygon/polyline subpart
    				// Get the next point's index

    				if(sub < (NumOfSubParts - 1)) {
    					nexti = SubPartOffset[sub + 1];
    				} else
    					nexti = NumOfPoints;
    				if(i == nexti -1) 
    				{
    					// This is a two points poly
    					secondPointOfTwoPointsPoly = true;
    				}
    			}
    		}
    		// Make sure that the point is not the first point
    		// of its polygon 
    		if (!firstPointOfPoly && !secondPointOfTwoPointsPoly)
    		{
    			if(Coords[i*2] == Coords[prev *2] && Coords[i*2+1] == Coords[prev*2+1]) 
    			{
    				// Copy all the points starting at point i
    				for (int sub = i + 1; sub < NumOfPoints; sub++)
    				{
    					prev = sub - 1;
    					Coords[prev*2] = Coords[sub*2];
    					Coords[prev*2+1]= Coords[sub*2+1];
    				}
    				

    				// Correct the subsequent offsets
    				// For the polygon/polyline subparts
    				for (int sub = 0; sub < NumOfSubParts; sub++)
    				{
    					if(SubPartOffset[sub] >= i) SubPartOffset[sub]--;
    				}

    				// Fix the index and the totals
    				i--;
    				NumOfPoints--;
    			}
    		}
    	}
    }


	// Read the shape: used on the client side

	public int ReadData(InputStream iStream,double Scale,double baseX,double baseY)
	{
		
		NumOfFieldValues=0;
	
		if (iStream == null) return(-1);
		
		int Res=0;

		DataInputStream TheIStream=new DataInputStream(iStream);
		
		int DataLen=0;

		try
		{						
			
			DataLen=ReadLittleInt(TheIStream);
			
			Type=ReadLittleInt(TheIStream);
			
			xmin=ReadLittleDouble(TheIStream);
			ymin=ReadLittleDouble(TheIStream);
			xmax=ReadLittleDouble(TheIStream);
			ymax=ReadLittleDouble(TheIStream);
			
			NumOfParts=ReadLittleInt(TheIStream);
			NumOfSubParts=ReadLittleInt(TheIStream);
			NumOfPoints=ReadLittleInt(TheIStream);
			
			// The counts must fit in the record length declared at its start
			// (header, offsets, points, label length and terminating byte)
			
			if (NumOfParts < 0 || NumOfSubParts < 0 || NumOfPoints < 0
				|| 52L + 4L*NumOfParts + 4L*NumOfSubParts
					+ (Scale > 0 ? 8L : 16L)*NumOfPoints + 3L > DataLen)
			{
				throw new IOException("Invalid shape record size");
			}
			
			PartOffset=new int[NumOfParts];
			
			int i;
			
			for (i=0;i < NumOfParts;i++)
				PartOffset[i]=ReadLittleInt(TheIStream);
	
			SubPartOffset=new int[NumOfSubParts];
	
			for (i=0;i < NumOfSubParts;i++)
				SubPartOffset[i]=ReadLittleInt(TheIStream);
	
			Coords=new double[NumOfPoints*2];
			
			int First=0,skipped=0;
			
			for (i=0;i < NumOfPoints;i++)
			{
				if (Scale > 0)
				{
					
					// Scaled integer coords
				
					int xRaw=ReadLittleInt(TheIStream);
					int yRaw=ReadLittleInt(TheIStream);

					Coords[i*2]=xRaw/Scale+baseX;
					Coords[i*2+1]=yRaw/Scale+baseY;
			
				}
				else
				{
					Coords[i*2]=ReadLittleDouble(TheIStream);
					Coords[i*2+1]=ReadLittleDouble(TheIStream);
				}
				
				
			}
		
			int LabelLength=ReadLittleShort(TheIStream);
			
			FieldValue="";
			
			for (i=0;i < LabelLength-1;i++)
			{		
				char C;
				
				int b=TheIStream.readByte();
				if (b<0) b+=256;			
				C = (char) b;
				
				FieldValue+=C;	
				
			}
		
			// Terminating byte of string
			TheIStream.readByte();
			
			int Size=4; // Size of this object
			
			Size+=4; // Type
				
			Size+=32; // xmin,ymin,xmax,ymax=8 bytes each
			
			Size+=4; // NumOfParts
			Size+=4; // NumOfSubParts
			Size+=4; // NumOfPoints
			
			Size+=4*NumOfParts; // PartOffset
			Size+=4*NumOfSubParts; // SubPartOffset
			
			if (Scale > 0)
				Size+=8*NumOfPoints; // Points - as int * 2
			else
				Size+=16*NumOfPoints; // Points - as double * 2
				
			Size+=2; // Label length
			Size+=FieldValue.length()+1; // Size of the Label plus terminating byte
			
			cleanUp();
			
			if (DataLen > Size)
			{
				
				// There're more labels
				
				AddFieldValue(FieldValue);
				
				while(Size < DataLen)
				{
					
					LabelLength=ReadLittleShort(TheIStream);
					Size+=2;
					
					String TempFieldValues="";
					
					for (i=0;i < LabelLength-1;i++)
					{		
						char C;
						
						int b=TheIStream.readByte();
						if (b<0) b+=256;			
						C = (char) b;
						
						TempFieldValues+=C;	
						
						Size++;
						
					}
					
					// Terminating byte of string
					TheIStream.readByte();
					Size++;
					
					// Add to values list
					
					AddFieldValue(TempFieldValues);
					
				}
				
			}
			
			Res=DataLen;
			
		}
		// This is meant as a fatal error on the link
		catch (EOFException e)
		{
			// No more action to take
			Res=-1;			
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());			
			Res=-1;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());			
			Res=-1;
		}
		
		return(Res);
		
	}
	
	public void AddPoint(double x,double y)
	{
		
		NumOfPoints++;
		
		if (Coords == null || NumOfPoints*2 > Coords.length)
		{
			
			double[] Temp=new double[NumOfPoints*2];
			
			if (Coords != null)
				System.arraycopy(Coords,0,Temp,0,Coords.length);
			
			Coords=Temp;
			
		}
		
		Coords[(NumOfPoints-1)*2]=x;
		Coords[(NumOfPoints-1)*2+1]=y;
		
	}
	
	private void insertPoint(double x, double y, int Index) {
		
		NumOfPoints++;
		
		if (Coords == null || NumOfPoints*2 > Coords.length)
		{
			
			double[] Temp=new double[NumOfPoints*2];
			
			if (Coords != null)
				System.arraycopy(Coords,0,Temp,0,Coords.length);
			
			Coords=Temp;
			
		}
		
		for (int i = NumOfPoints*2-1; i >= (Index+1)*2 ; i--)
			Coords[i]=Coords[i-2];

		Coords[(Index+1)*2]=x;
		Coords[(Index+1)*2+1]=y;		
		
	}
	
	public double GetX(int Index)
	{
		return(Coords[Index*2]);
	}
	
	public double GetY(int Index)
	{
		return(Coords[Index*2+1]);
	}
	
	public void SetX(int Index,double x)
	{
		Coords[Index*2]=x;
	}
	public void SetY(int Index,double y)
	{
		Coords[Index*2+1]=y;
	}
	
	public int GetNearestPoint(double x,double y)
	{
		
		// Initial distance: -1 not directly used
		
		double MinDist=-1;
		
		int IToReturn=-1;
		
		for (int i=0;i < NumOfPoints;i++)
		{
			
			double ThisDist=Math.sqrt(Math.pow(x-Coords[i*2],2)+Math.pow(y-Coords[i*2+1],2));
			
			// Select in case of first point or minimum distance so far
			
			if (ThisDist < MinDist || MinDist < 0)
			{
				
				MinDist=ThisDist;
				
				IToReturn=i;
				
			}
			
		}
		
		return(IToReturn);
		
	}
		
	public int AddNearestPoint(double x,double y)
	{
		
		double MinDist=-1;
		
		int IToReturn=-1;
		
		double FoundPointX=0;
		double FoundPointY=0;
		
		// No segment to insert a point on for a point shape
		
		if (Type == MEM_SHAPE_TYPE_POINT)
		{
			return(-1);
		}
		
		// Compute the first real duplicate point found going on to build
		// the new segments
		
		int FirstI=0;
		
		int i = 0;
		int NextI=1;
			
		while(i < NumOfPoints)
		{
			
			
			if (NextI >= NumOfPoints) NextI=FirstI;
			
			if (i > FirstI && Coords[i*2] == Coords[FirstI*2] && Coords[i*2+1] == Coords[FirstI*2+1])
			{
				// Closing point of a ring: the next ring starts after it
				
				FirstI=i+1;
			}
			else
			{
				
				double ThisPointX=(Coords[i*2]+Coords[NextI*2])/2;
				double ThisPointY=(Coords[i*2+1]+Coords[NextI*2+1])/2;
				
				double ThisDist=Math.sqrt(Math.pow(x-ThisPointX,2)+Math.pow(y-ThisPointY,2));
				
				// Select in case of first point or minimum distance so far
				
				if (ThisDist < MinDist || MinDist < 0)
				{
					
					FoundPointX=ThisPointX;
					FoundPointY=ThisPointY;
					
					MinDist=ThisDist;
					
					IToReturn=i;
					
				}
				
			}
			i++;
			NextI++;
		}
		
		if (IToReturn >= 0)
		{
			
			// Direct insertion on the segment I-(I+1 modulo NumOfPoints)
			
			insertPoint(FoundPointX,FoundPointY,IToReturn);
			for (int isp=1;isp < NumOfSubParts;isp++)
				if (SubPartOffset[isp] > IToReturn) SubPartOffset[isp]++;
			
			IToReturn++;
			
		}
		
		return(IToReturn);
		
	}
	
	public void RemoveNearestPoint(double x,double y)
	{
		
		int IToRemove=GetNearestPoint(x,y);
		
		if (IToRemove >= 0)
		{
			
			// This would move back the found point
			// in case is a polygon and the first point was found
			
			int StartAt=0;
			int EndAt=-1;
			
			for (int i=0;i < NumOfPoints && EndAt < 0;i++)
			{
				
				if (i != StartAt && GetX(i) == GetX(StartAt) && GetY(i) == GetY(StartAt))
				{
					
					// The point at i is equal to the point at StartAt
					// And the point to remove is in between
					
					if (i >= IToRemove)
					{
						
						EndAt=i;
						
					}
					else
					{
						// Move the start forward to the next time we have
						// i greater than IToRemove
						StartAt=i+1;
						
					}
					
					
				}
				
			}
			
			// Choose to go back to point 1 or to remove 2
			// from the IToRemove
			
			int numToRemove=1;
			
			if (EndAt >= 0 && (IToRemove == StartAt || IToRemove == EndAt))
			{
				IToRemove=StartAt;
				if (EndAt == StartAt+1)
					numToRemove=2;
				SetX(EndAt,GetX(StartAt+1));
				SetY(EndAt,GetY(StartAt+1));
			}

			// Move back the following points over the removed ones
			for (int i=IToRemove;i < NumOfPoints-numToRemove;i++)			
			{
				Coords[i*2]=Coords[(i+numToRemove)*2];
				Coords[i*2+1]=Coords[(i+numToRemove)*2+1];
			}
			
			NumOfPoints-=numToRemove;
			for (int isp=1;isp < NumOfSubParts;isp++)
				if (SubPartOffset[isp] > IToRemove) SubPartOffset[isp]-=numToRemove;

		}
		
	}
	
	// For a point at least 1 point
	// For an arc at least 2 points
	// For a polygon at least 3 points
	
	public boolean IsOk()
	{
		
		if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints >= 1)
			return(true);
		else if (Type == MEM_SHAPE_TYPE_ARC && NumOfPoints >= 2)
			return(true);
		else if (Type == MEM_SHAPE_TYPE_POLYGON && NumOfPoints >= 3)
			return(true);
		else
			return(false);
		
	}
	
	// Version using NULL as SRID
	
	public String GetSDOString()
	{
		return GetSDOString("NULL");
	}
	
	public String GetSDOString(String SRID)
	{
		
		String RetVal="";
		
		if (!IsOk()) return(RetVal);
		
		String SdoEntityType="";
		
		if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints > 1)
			SdoEntityType="2005";
		else if (Type == MEM_SHAPE_TYPE_POINT)
			SdoEntityType="2001";
		else if (Type == MEM_SHAPE_TYPE_ARC)
			SdoEntityType="2002";
		else if (Type == MEM_SHAPE_TYPE_POLYGON)
			SdoEntityType="2003";
		
		String SdoElemInfoArray="";
		
		if (Type == MEM_SHAPE_TYPE_POLYGON)
		{
			
			// Check the rings already found to decide
			// if a following ring is internal or not
			Vector ringStart = new Vector();
			Vector ringLen= new Vector();
			double Area=0;
			int LastFirst=0;
			boolean isHole=false;
			for (int pt = 0; pt < NumOfPoints; pt++) 
			{
				if (pt == LastFirst) 
				{
					Area=0;
					boolean internal = false;
					for (int ring = 0; ring < ringStart.size(); ring++) 
					{
						if (isInternal(this.Coords, ((Integer) ringStart.elementAt(ring)).intValue(), ((Integer) ringLen.elementAt(ring)).intValue(), GetX(LastFirst), GetY(LastFirst))) 
						{
							internal = !internal;
						}
					}
					if (pt > 0) SdoElemInfoArray+=",";
					if (pt > 0 && !internal) 
					{
						SdoEntityType="2007";
					}
					SdoElemInfoArray+=String.valueOf(pt*2+1);
					SdoElemInfoArray+=",";
					SdoElemInfoArray+=(internal ? "2003" : "1003")+",1";
					isHole=internal;
				} 
				else if(pt > LastFirst && GetX(pt)==GetX(LastFirst) && GetY(pt)==GetY(LastFirst)) 
				{
					ringStart.addElement(new Integer(LastFirst));
					ringLen.addElement(new Integer(pt-LastFirst+1));
					Area+=(GetX(pt) - GetX(pt-1))*(GetY(pt)+GetY(pt-1))/2;
					if ((Area>0 && !isHole) || (Area<0 && isHole)) reverseRange(LastFirst, pt);
					LastFirst=pt+1;
				}
				else 
				{
					Area+=(GetX(pt) - GetX(pt-1))*(GetY(pt)+GetY(pt-1))/2;
				}
			}
			if(LastFirst < NumOfPoints) 
			{
				//Get the area of this ring as well, to determine if it needs to be reversed
				Area += (GetX(LastFirst)-GetX(NumOfPoints-1))*(GetY(NumOfPoints-1)+GetY(LastFirst))/2;
				// The last ring, left open, is reversed too if its orientation is wrong
				if ((Area>0 && !isHole) || (Area<0 && isHole)) reverseRange(LastFirst, NumOfPoints-1);
			}
		}
		else
		{

			for (int i=0;i < NumOfSubParts;i++)
			{
			
				if (i>0)
					SdoElemInfoArray+=",";
				
				SdoElemInfoArray+=String.valueOf(SubPartOffset[i]*2+1);
				SdoElemInfoArray+=",";
				
				if (Type == MEM_SHAPE_TYPE_POINT)
					SdoElemInfoArray+="1,"+String.valueOf(NumOfPoints);
				else if (Type == MEM_SHAPE_TYPE_ARC)
					SdoElemInfoArray+=("2,1");
				else if (Type == MEM_SHAPE_TYPE_POLYGON)
					SdoElemInfoArray+=("1003,1");

			}
			
		}
		
		int i,First=0;

		StringBuffer SdoOrdinateArray = new StringBuffer();
		
		for (i=0;i < NumOfPoints;i++)
		{
		
			if (i>0)
				SdoOrdinateArray.append(",");
						
			if (i>First && Coords[i*2] == Coords[First*2] && Coords[i*2+1] == Coords[First*2+1])
			{
				First=i+1;
			}
			
			SdoOrdinateArray.append(Coords[i*2]);
			SdoOrdinateArray.append(",");
			SdoOrdinateArray.append(Coords[i*2+1]);
			
		}
		
		if (Type == MEM_SHAPE_TYPE_POLYGON && First < NumOfPoints)
		{
		
			SdoOrdinateArray.append(",");
			SdoOrdinateArray.append(Coords[First*2]);
			
			SdoOrdinateArray.append(",");
			SdoOrdinateArray.append(Coords[First*2+1]);
			
		}
		
        RetVal="MDSYS.SDO_GEOMETRY(";
        
        RetVal+=SdoEntityType;
        RetVal+=String.valueOf(new StringBuffer(",")
        	.append(SRID)
        	.append(",NULL,MDSYS.SDO_ELEM_INFO_ARRAY("));
        RetVal+=SdoElemInfoArray;
        RetVal+="),MDSYS.SDO_ORDINATE_ARRAY(";
        	
        RetVal+=SdoOrdinateArray.toString();
        
        RetVal+="))";
        
        return(RetVal);
		
	}
	
	 private void reverseRange(int from, int to) {
	    	while (to > from) 
	    	{
	    		double x1=GetX(from);
	    		double y1=GetY(from);
	    		double x2=GetX(to);
	    		double y2=GetY(to);
	    		SetX(from,x2);
	    		SetY(from,y2);
	    		SetX(to,x1);
	    		SetY(to,y1);
	    		to--;
	    		from++;
	    	}
	    }
	
	    // If there a point equals to x,y changes the coords to newX and newY
	    
	    public void SetXY(double oldX,double oldY,double newX,double newY)
	    {
	    	
	       for (int i=0;i < NumOfPoints;i++)
	        {

	        	if (Coords[i*2] == oldX && Coords[i*2+1] == oldY)
	        	{
	        		
	        		Coords[i*2]=newX;
	        		Coords[i*2+1]=newY;
	        		
	        	}
	        	
	        }
	    	
	    }
	    
		public void closeLastPerimeter() 
		{
			if (Type == MEM_SHAPE_TYPE_POLYGON) 
			{
				int lastFirst=-1;
				for (int i=0;i<NumOfPoints;i++) 
				{
					if(lastFirst < 0)
						lastFirst=i;
					else if(GetX(i)==GetX(lastFirst) && GetY(i)==GetY(lastFirst))
						lastFirst=-1;
				}
				if(lastFirst >= 0 && NumOfPoints-lastFirst > 2) 
				{
					// Add vertex to close the perimeter
					AddPoint(GetX(lastFirst), GetY(lastFirst));
				}
			}
		}	
		
	    public String GetSDAString() 
	    {
			// Compute the MBR of the shape for spatial search
			computeBounds();
			
			StringBuffer resultString = new StringBuffer("");
			
			resultString.append(String.valueOf(new StringBuffer("#")
				.append(String.valueOf(xmin))
				.append("|#")
				.append(String.valueOf(ymin))
				.append("|#")
				.append(String.valueOf(xmax))
				.append("|#")
				.append(String.valueOf(ymax))));
				
			resultString.append("|&");
			
		    // valid types 1,3,5,8			
		    if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints==1) {
		    	resultString.append("1");	
		    } else if (Type == MEM_SHAPE_TYPE_ARC) {
		    	resultString.append("3");
		    } else if (Type == MEM_SHAPE_TYPE_POLYGON) {
		    	resultString.append("5");
		    }
		    else
		    {
		    	
		    	resultString.append("8");
		    	
		    }
	
			resultString.append("|&2");
			
		    if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints==1) {
				resultString.append("|#"+String.valueOf(GetX(0)));
				resultString.append("|#"+String.valueOf(GetY(0)));
			} else if (Type == MEM_SHAPE_TYPE_ARC) {
				
	            // ARC type coordinates
				//
				resultString.append("|&"+String.valueOf(NumOfSubParts));
	
				resultString.append("|&"+String.valueOf(NumOfPoints));
				
				for(int i = 0 ; i < (NumOfSubParts - 1) ; i++) {
					resultString.append("|&"+String.valueOf(SubPartOffset[i+1]-SubPartOffset[i]));
				}
				
				// Number of points of the last subpart
				
				resultString.append("|&"+String.valueOf(NumOfPoints-SubPartOffset[NumOfSubParts-1]));
				
				for(int i = 0; i < NumOfPoints; i++) 
				{					
					resultString.append("|#"+String.valueOf(GetX(i)));
					resultString.append("|#"+String.valueOf(GetY(i)));
				}
				
			} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
				
				int pointsInThisPart = 0;
				int lastFirst = 0;
				
				// # of parts
				int computedParts = 0;
				int addedPoints = 0;

				// Need to compute before vertices to print
				
				StringBuffer computedPointsPerPart = new StringBuffer("");
				
				for (int i = 0; i < NumOfPoints; i++) {
										
					if (i == lastFirst) {
						computedParts++;
						pointsInThisPart = 0;
					}
					
					pointsInThisPart++;
					
					if(i > lastFirst && GetX(i)==GetX(lastFirst) && 
						GetY(i)==GetY(lastFirst)) {
						
						lastFirst = i+1;
							computedPointsPerPart.append("|&"+String.valueOf(pointsInThisPart));
						} else if(i == NumOfPoints - 1) 
						{
							addedPoints = 1;
							computedPointsPerPart.append("|&"+String.valueOf(pointsInThisPart+addedPoints));
						}
				}
				
				lastFirst = 0;
				
				// number of parts
				
				resultString.append("|&"+String.valueOf(computedParts));
				// number of points NumOfPoints includes repeated vertices
				
				// Needs to be compute before, otherwise
				// Error on reading client side
				
				resultString.append("|&"+String.valueOf(NumOfPoints+addedPoints));
				resultString.append(computedPointsPerPart.toString());
				
				// Now cycle again and print the vertices, closing the last ring if open
				
				for(int i = 0; i < NumOfPoints; i++) 
				{
					
					resultString.append("|#"+String.valueOf(GetX(i)));
					resultString.append("|#"+String.valueOf(GetY(i)));
					
					if(i > lastFirst && GetX(i)==GetX(lastFirst) &&GetY(i)==GetY(lastFirst)) 
					{						
						lastFirst = i+1;
					} else if(i == NumOfPoints - 1) 
					{
						resultString.append("|#"+String.valueOf(GetX(lastFirst)));
						resultString.append("|#"+String.valueOf(GetY(lastFirst)));
					}
				}
			} else {
				
				resultString.append("|&"+String.valueOf(NumOfPoints));
				
				for(int i = 0; i < NumOfPoints; i++) 
				{					
					resultString.append("|#"+String.valueOf(GetX(i)));			
					resultString.append("|#"+String.valueOf(GetY(i)));
				}
				
			}
					
			return resultString.toString();
	    }

	    private void computeBounds() {
	    	
			// Compute the bounding rectangle of the points
			
			xmin = 0;
			ymin = 0;
			xmax = 0;
			ymax = 0;
			
			for (int i = 0; i < NumOfPoints; i++) {
			
				if (i == 0 || GetX(i) < xmin) 
					xmin = GetX(i);
				if (i == 0 || GetY(i) < ymin) 
					ymin = GetY(i);
				if (i == 0 || GetX(i) > xmax) 
					xmax = GetX(i);
				if (i == 0 || GetY(i) > ymax) 
					ymax = GetY(i);
				
			}			
	    }
	      
	    // Label positions and rotations computed by computeTextPoints
	    
	    public double[] textX = null;
	    public double[] textY = null;
	    public double[] textRot = null;

		// maximum of 20 multiple labels for a single shape
		// so array allocated to 20 elements
		private final int MAX_TEXT_POINTS = 20;
		private int textCount = 0;
		
		public int computeTextPoints(double[] bounds) {

			textCount = 0;
			
			// Max 20 labels per shape
			
			textX = new double[MAX_TEXT_POINTS];
			textY = new double[MAX_TEXT_POINTS];
			textRot = new double[MAX_TEXT_POINTS];
			
			// Needs different plotting algos
			// According to shape type
			
			if (Type == MEM_SHAPE_TYPE_ARC) {
				// Plotting multiple labels along each subpart of the arc
				textCount = 0;
				// Cycle through parts
				for (int lineindex=0;lineindex < NumOfSubParts && textCount < MAX_TEXT_POINTS;lineindex++){
					//  Searching for vertex indeces of the line
					// comprised between SubPartOffset(lineindex)
					// and SubPartOffset(lineindex+1)-1
					
					double maxLen=0;
					double thisLen=0;
					int startindex = SubPartOffset[lineindex];
					int endiindex = NumOfPoints;
					if (lineindex < NumOfSubParts-1 )
					{
						endiindex = SubPartOffset[lineindex+1];
					}
		    
					// Calculating line length
					for (int vtxindex=startindex + 1; vtxindex < endiindex;vtxindex++){
						if (vtxindex ==startindex + 1) {
							textCount++;
						}
						thisLen = Math.sqrt(Math.pow(GetX(vtxindex)-GetX(vtxindex-1),2) + Math.pow(GetY(vtxindex)-GetY(vtxindex-1),2));
						// checking if the new segment is longer...
						if (thisLen > maxLen) {
							// ...and if so calculates the midpoint
							textX[textCount-1] = (GetX(vtxindex) + GetX(vtxindex-1))/2;
							textY[textCount-1] = (GetY(vtxindex) + GetY(vtxindex-1))/2;

							// Rotation of the text along the segment,
							// kept as upright as possible
								
							// Deltas
							double dx = GetX(vtxindex)-GetX(vtxindex-1);
							double dy = GetY(vtxindex)-GetY(vtxindex-1);
							if (dx==0) {
								// Vertical segment
								textRot[textCount-1] = Math.PI/2;
								
							} else {
								textRot[textCount-1] = Math.atan(dy/dx);
							}

							// Rotate to get CLOCKWISE ang working
							textRot[textCount-1] = Math.PI - textRot[textCount-1];
									
							// Adjust to stay in a 90degrees rotating field
									
							if (textRot[textCount-1] > Math.PI/4) 
								{
								textRot[textCount-1]-=Math.PI;
								}
									
							maxLen = thisLen;
							
						}
					}
					
					// Check if the label of this subpart (one with a segment) is out of the mbr
					if( endiindex > startindex + 1 && (textX[textCount-1]<bounds[0] ||
						textX[textCount-1]>bounds[2] ||
						textY[textCount-1]<bounds[1] ||
						textY[textCount-1]>bounds[3]))
						textCount--;
					}
			} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
				// Plotting multiple labels centered inside the actual polygon
				double xstart=0;
				double ystart=0;
				boolean onStart=true;

				double[] thisXMin = new double[MAX_TEXT_POINTS];
				double[] thisYMin = new double[MAX_TEXT_POINTS];
				double[] thisXMax = new double[MAX_TEXT_POINTS];
				double[] thisYMax = new double[MAX_TEXT_POINTS];
				// needed to get the inside point
				int startIndex = 0;
				int subPolyLen = 0;
				// Cycle for each vertex of the perimeter searching
				for (int i=0; (i < NumOfPoints && textCount < MAX_TEXT_POINTS); i++) {
					if (onStart) {
						startIndex=i;
						subPolyLen=0;
						xstart = GetX(i);
						ystart = GetY(i);
						thisXMin[textCount] = xstart;
						thisYMin[textCount] = ystart;
						thisXMax[textCount] = xstart;
						thisYMax[textCount] = ystart;
						onStart = false;
					} else {	
						subPolyLen++;
						double thisX = GetX(i);
						double thisY = GetY(i);
						if (thisX < thisXMin[textCount]) 
							thisXMin[textCount] = thisX;
						if (thisY < thisYMin[textCount]) 
							thisYMin[textCount] = thisY;
						if (thisX > thisXMax[textCount]) 
							thisXMax[textCount] = thisX;
						if (thisY > thisYMax[textCount]) 
							thisYMax[textCount] = thisY;
						if ((thisX==xstart && thisY ==ystart) || i == NumOfPoints-1) {
							onStart = true;
						}
					}
					if (onStart) {
						boolean skipThis = false;
						for (int bb = 0; bb < textCount; bb++) {
							if (thisXMin[textCount] >= thisXMin[bb] && thisYMin[textCount] >= thisYMin[bb] && thisXMax[textCount] <= thisXMax[bb] && thisYMax[textCount] <= thisYMax[bb])
								skipThis = true;
						}
						if (!skipThis) {
							// Get a point inside the polygon enclosing the label
							double[] found = new double[2];
							double[] mbr = {thisXMin[textCount],thisYMin[textCount],thisXMax[textCount],thisYMax[textCount]};
							// Must be in the MBR: a kind of approximate centroid
							double x = (thisXMin[textCount]+thisXMax[textCount])/2;
							double y = (thisYMin[textCount]+thisYMax[textCount])/2;
							// if its MBR goes out of bounds move to check the internal part of the visible window
							if (mbr[0] < bounds[0]) mbr[0]=bounds[0];
							if (mbr[1] < bounds[1]) mbr[1]=bounds[1];
							if (mbr[2] < bounds[0]) mbr[2]=bounds[0];
							if (mbr[3] < bounds[1]) mbr[3]=bounds[1];
							if (mbr[0] > bounds[2]) mbr[0]=bounds[2];
							if (mbr[1] > bounds[3]) mbr[1]=bounds[3];
							if (mbr[2] > bounds[2]) mbr[2]=bounds[2];
							if (mbr[3] > bounds[3]) mbr[3]=bounds[3];
							if ( ! findPointInside(found,mbr,this.Coords,startIndex,subPolyLen,(mbr[2]+mbr[0]) / 2, (mbr[3]+mbr[1])/2,0) ) {
								found[0] = x;
								found[1] = y;
							}
							textX[textCount] = found[0];
							textY[textCount] = found[1];
							// no rotation option for polies
							textRot[textCount] = 0 ;
		
							textCount++;
        						      // Check if the label position is out of the mbr
						      if( textX[textCount-1]<bounds[0] ||
						                textX[textCount-1]>bounds[2] ||
						                textY[textCount-1]<bounds[1] ||
						                textY[textCount-1]>bounds[3])
							 textCount--;
						}
					}
				}
			} else {
				// Simple 1 label at center mbr
				textCount = 1;
				textX[0] = (xmin+xmax)/2;
				textY[0] = (ymin+ymax)/2;
				textRot[0] = 0;
				// If inside proceed otherwise no label
				if( textX[textCount-1]<bounds[0] ||
					textX[textCount-1]>bounds[2] ||
					textY[textCount-1]<bounds[1] ||
					textY[textCount-1]>bounds[3] )
						textCount--;
			}
			return textCount;
		}
		

		/**
		 * Finds a point inside the polygon defined by coords.
		 * Tests the given point and, if outside, recursively tests
		 * the centers of the four quarters of the actual mbr.
		 */
		//
		// RECURSIVE FUNCTION: initially called with recursionDept 0
		//
		private static boolean findPointInside(double[] result,double[] mbr,double[] Coords,int offsetPoint,int numOfPoints,double AnX,double AnY,int recursionDept) {
			  
			double dx = mbr[2] - mbr[0];
			double dy = mbr[3] - mbr[1];
			
			// too much recursion
			if (recursionDept > 3) return false; 
			// compute actual point inside
			boolean retVal = isInternal(Coords,offsetPoint,numOfPoints,AnX,AnY);
			if ( retVal ) {
				result[0] = AnX;
				result[1] = AnY;
			}
			// split the mbr and try again
			if ( ! retVal ) {
				double[] newMbr = {mbr[0] , mbr[1] , mbr[2] - dx/2 , mbr[3] - dy/2 }; // cropped mbr
				retVal = findPointInside(result,newMbr,Coords,offsetPoint,numOfPoints, // next actual point
						AnX - dx/4, AnY - dy/4,// at the center of the upper left portion
						recursionDept + 1);
			}
			if ( ! retVal ) {
				double[] newMbr = {mbr[0] + dx/2 , mbr[1] , mbr[2] , mbr[3] - dy/2 }; // cropped mbr
				retVal = findPointInside(result,newMbr,Coords,offsetPoint,numOfPoints, // next actual point
						AnX + dx/4, AnY - dy/4,// at the center of the upper rigth portion
						recursionDept + 1);
			}
			if ( ! retVal ) {
				double[] newMbr = {mbr[0] , mbr[1] + dy/2 , mbr[2] - dx/2 , mbr[3] }; // cropped mbr
				retVal = findPointInside(result,newMbr,Coords,offsetPoint,numOfPoints, // next actual point
						AnX - dx/4, AnY + dy/4,// at the center of the lower left portion
						recursionDept + 1);
			}
			if ( ! retVal ) {
				double[] newMbr = {mbr[0] + dx/2 , mbr[1] + dy/2 , mbr[2] , mbr[3] }; // cropped mbr
				retVal = findPointInside(result,newMbr,Coords,offsetPoint,numOfPoints, // next actual point
						AnX + dx/4, AnY + dy/4,// at the center of the lower right portion
						recursionDept + 1);
			}
			
			return retVal;
			
		}

		// Check whether the point is inside the ring of numOfPoints points
		// starting at point offsetPoint (ray casting)
		public static boolean isInternal(double[] Coords,int offsetPoint,int numOfPoints,double AnX, double AnY) {
			boolean Internal=false;
			int FirstIndex = offsetPoint*2;
			for (int iprev=offsetPoint*2;(iprev/2) <offsetPoint+ numOfPoints;iprev+=2)
			{
				int i=iprev+2;
				// check out of length/number of points jump back to start
				if ( (i/2-offsetPoint) >= numOfPoints ) {
					i = FirstIndex;
				}
				// the edge crosses the horizontal ray on the right of the point
				if (
							!(Coords[iprev] <= AnX && Coords[i] <= AnX)		
						&& !(Coords[iprev+1] >= AnY && Coords[i+1] >= AnY)
						&& !(Coords[iprev+1] < AnY && Coords[i+1] < AnY)
						&& (AnY-Coords[iprev+1])*(Coords[i]-Coords[iprev]) /* X2 - X1 */
										/(Coords[i+1]-Coords[iprev+1]) /* Y2 - Y1 */
							+Coords[iprev] /* X1 */ > AnX			)
				{
					if (Internal)
						Internal=false;
					else
						Internal=true;
				}
			}
			
			return Internal;
			
		}

	    public boolean isSelectedEntity(MemShape selectionShape, double Distance) {
	        
			boolean selected = false;
			// first: find points to points selections, with other shape
			
			if (!selected && (Type == MEM_SHAPE_TYPE_POINT && selectionShape.Type == MEM_SHAPE_TYPE_POINT)) {
				selected = SpatialTest.pointsNearPoints(selectionShape, this, Distance);
			}
			
			// pick points to arcs or polygons.
			
			if (!selected && ((Type == MEM_SHAPE_TYPE_ARC || Type == MEM_SHAPE_TYPE_POLYGON) && selectionShape.Type == MEM_SHAPE_TYPE_POINT)) {
				selected = SpatialTest.pointsNearEdges(selectionShape, this, Distance);
			}
			if (!selected && ((selectionShape.Type == MEM_SHAPE_TYPE_ARC || selectionShape.Type == MEM_SHAPE_TYPE_POLYGON) && Type == MEM_SHAPE_TYPE_POINT)) {
				selected = SpatialTest.pointsNearEdges(this, selectionShape, Distance);
			}
			if (!selected && ((selectionShape.Type == MEM_SHAPE_TYPE_ARC || selectionShape.Type == MEM_SHAPE_TYPE_POLYGON) && (Type == MEM_SHAPE_TYPE_ARC || Type == MEM_SHAPE_TYPE_POLYGON))) {
				selected = SpatialTest.edgesNearEdges(selectionShape, this, Distance);
			}

			return selected;
	           
	    }
	    		
		// Check if a picked point falls into a polygon or lies on a polyline within the specified distance

		public boolean IsPickedEntity(double x,double y,double Distance)
		{
			
			boolean EntityOK=false;
					
			if (Type == MEM_SHAPE_TYPE_POLYGON && NumOfPoints > 1)
			{
				
				boolean Internal=false;

				double AnX=x;
				double AnY=y;
				
				// return True if a point lies completely inside the polygon
				
				int FirstIndex = 0;

				for (int iprev=0;(iprev/2) <NumOfPoints;iprev+=2)
				{
					int i=iprev+2;
					// check out of length/number of points jump back to start
					if ( (i/2) >= NumOfPoints ) {
						i = FirstIndex;
					}
					
					// Closing point of a ring: the next ring starts after it
					if (iprev > FirstIndex && Coords[iprev] == Coords[FirstIndex] && Coords[iprev+1] == Coords[FirstIndex+1])
					{
						FirstIndex = iprev+2;
					}
					else
					// the edge crosses the horizontal ray on the right of the point
					if (
								!(Coords[iprev] <= AnX && Coords[i] <= AnX)		
							&& !(Coords[iprev+1] >= AnY && Coords[i+1] >= AnY)
							&& !(Coords[iprev+1] < AnY && Coords[i+1] < AnY)
							&& (AnY-Coords[iprev+1])*(Coords[i]-Coords[iprev]) /* X2 - X1 */
											/(Coords[i+1]-Coords[iprev+1]) /* Y2 - Y1 */
								+Coords[iprev] /* X1 */ > AnX			)
					{
						if (Internal)
							Internal=false;
						else
							Internal=true;
					}
					
				}
				
				if (Internal)
				{
					
					EntityOK = true;
					
				}
				
			}
			else if (Type == MEM_SHAPE_TYPE_ARC && NumOfPoints > 1)
			{
				// check if a point lies in the neighborood of this arc

				double AnX=x;
				double AnY=y;
				
				int iNext=2;
				int iPrev=0;
				
				while((iNext/2) < NumOfPoints)
				{
	            	
					double xi=Coords[iPrev];
					double yi=Coords[iPrev+1];
					
					double xf=Coords[iNext];
					double yf=Coords[iNext+1];
					
					// The point is in the mbr of the segment enlarged by Distance
					if (AnX >= (xi<xf?xi:xf)-Distance && AnX <=(xi>xf?xi:xf)+Distance && AnY >=(yi<yf?yi:yf)-Distance && AnY <=(yi>yf?yi:yf)+Distance)
					{
						
						// Don't compute the line coefficient for vertical and horizontal segments
						if (xi == xf || yi == yf)
						{
							
							EntityOK=true;
							
						}
						else						
						{

							// Vertical distance from the line:
							// Abs[(yf-yi)/(xf-xi) * (AnX - xi) + (yi-AnY)] <= Distance
	                    
	                    				if (Math.abs((yf-yi)*(AnX-xi)/(xf-xi) + (yi-AnY)) <= Distance)
	    	                    		{
	                    					
	    	                    			EntityOK=true;
	                        	
	    	                    		}
	                    				else
	                    				{
	                    					
	                    					// Horizontal distance from the line:
	                    					// Abs[(xf-xi)/(yf-yi) * (AnY - yi) + (xi-AnX)] <= Distance

					    	                if (Math.abs((xf-xi)*(AnY-yi)/(yf-yi) + (xi-AnX)) <= Distance)
						                {
					    	                	
					    	                	EntityOK=true;
                        	
					    	                }
	                    				
	                    				}                    				
	                        		
	                        }
	                        					    	                
					}
	    	                        
	    	        iNext+=2;
	    	        iPrev=iNext-2;
	    	            
	            	}
				
			}
			else
			{
				
				for (int i=0;i < NumOfPoints && ! EntityOK;i++)
				{

					double ntt_x=Coords[i*2];
					double ntt_y=Coords[i*2+1];
					
					if (Math.abs(x-ntt_x) < Distance && Math.abs(y-ntt_y) < Distance)
					{
						
						EntityOK=true;
	    	            	
					}	    	                
				}				
			}
					
			return EntityOK;
			
		}
		
		public double getArea()
		{
			
			double retVal = 0;
			
			if(Type == MEM_SHAPE_TYPE_POLYGON) {
				
				int vtxnum;
				int lastFirst = 0;
				
				for (vtxnum=0;vtxnum <= NumOfPoints;vtxnum++){
					
					if (vtxnum>lastFirst){
						int i = vtxnum>= NumOfPoints? lastFirst :vtxnum ;
						int ibefore =vtxnum-1;
						double temp = GetY(ibefore) + GetY(i);
						temp *= Math.abs(GetX(ibefore) - GetX(i));
						temp /= 2;
						if (GetX(i) > GetX(ibefore)) {
							retVal += temp;
						}
						else {
							retVal -= temp;
						}
						if (GetX(i)==GetX(lastFirst) && GetY(i)==GetY(lastFirst)){
							lastFirst = vtxnum + 1;
						}
					}
				}
			}
			
			return Math.abs(retVal);
			
		}
		
		public double getLength(boolean autoClose){
			
			double retVal=0;
			
			if(Type == MEM_SHAPE_TYPE_ARC) {
				
				for (int vtxnum=1;vtxnum < NumOfPoints;vtxnum++){
					retVal +=Math.sqrt((GetX(vtxnum) - GetX(vtxnum -1)) * 
							(GetX(vtxnum) - GetX(vtxnum -1)) +
							(GetY(vtxnum) - GetY(vtxnum -1)) *
							(GetY(vtxnum) - GetY(vtxnum -1)));					
				}
				
			} else if(Type == MEM_SHAPE_TYPE_POLYGON) {
				
				int vtxnum;
				int lastFirst = 0;
				for (vtxnum=0;vtxnum <= (autoClose ? NumOfPoints : NumOfPoints-1);vtxnum++){
					if (vtxnum>lastFirst){
						int i = vtxnum>= NumOfPoints? lastFirst :vtxnum ;
						int ibefore =  vtxnum-1;
						retVal += Math.sqrt((GetX(i) - GetX(ibefore))*(GetX(i) - GetX(ibefore)) +
								(GetY(i) - GetY(ibefore))*(GetY(i) - GetY(ibefore)));
						if (GetX(i)==GetX(lastFirst) && GetY(i)==GetY(lastFirst))
							lastFirst = vtxnum + 1;
					}
				}
			}
			
			return Math.abs(retVal);
	        
	    }
		
}
