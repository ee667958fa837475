qbylkarykapitam!antapticaknigahlqbzeletorta, sladki$obavdane po telefona, powikwam
fotoaparatmoga; konserwna kutiqswe%kola, awtomobilkotkastoldetedenku!ewrataqmqjceribapriqtelmomi!ezelen
ryka, dlanky%aledsok