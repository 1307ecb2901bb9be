# A stage outside the three campaigns, in the third theme; the battle starts it with 500 gold.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 500
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 6 20 0 -3 5 0 0 -4 -8 0 0 -3 5 0 0 -3
path 1 16 2 0 0 -3 0 -3 5 0 0 -3
prop 0 10 70
prop 11 9 74
prop 7 18 73
prop 11 18 71
prop 6 14 78
prop 1 18 75
wave 0 4 30
wave 3 3 36
wave 1 5 24
wave 5 2 30
wave 2 5 36
wave 6 2 30
wave 4 3 24
wave 0 7 30
wave 3 7 36
wave 1 8 24
wave 5 5 30
wave 7 1 60
wave 8 1 60
